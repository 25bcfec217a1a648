/*
 * Binds log.platform.es.index.mapping properties into a map from index type to the list of ability
 * names that use it. getIndexTypeByAbilityName does a reverse lookup by scanning every entry until
 * one list contains the name; the other two methods build on that map. The same map serves every
 * lookup.
 */
package com.quanovio.logplatform.config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * 索引映射配置类
 * 管理能力英文名与索引类型的映射关系
 */
@Configuration
@ConfigurationProperties(prefix = "log.platform.es.index.mapping")
@Data
public class IndexMappingConfig {

    /**
     * 特定索引配置
     * key: 索引类型标识符
     * value: 该索引类型对应的能力英文名列表
     */
    private Map<String, List<String>> specificIndexes = new HashMap<>();

    /**
     * 根据能力英文名获取对应的索引类型
     * @param abilityEname 能力英文名
     * @return 索引类型标识符，如果不存在则返回null
     */
    public String getIndexTypeByAbilityName(String abilityEname) {
        // A null name, a null map or an empty map all mean "no specific index", so callers fall
        // back to default names.
        if (abilityEname == null || specificIndexes == null || specificIndexes.isEmpty()) {
            return null;
        }

        // HashMap iteration order is unspecified, so if an ability is listed under two types,
        // which type is returned is not fixed.
        for (Map.Entry<String, List<String>> entry : specificIndexes.entrySet()) {
            List<String> abilityList = entry.getValue();
            // contains uses equals, so names must match exactly, including case; null lists are
            // skipped.
            if (abilityList != null && abilityList.contains(abilityEname)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * 检查能力英文名是否属于特定索引
     * @param abilityName 能力英文名
     * @return 是否属于特定索引
     */
    public boolean isAbilityInSpecificIndex(String abilityName) {
        return getIndexTypeByAbilityName(abilityName) != null;
    }

    /**
     * 获取所有索引类型标识符
     * @return 索引类型标识符集合
     */
    public Set<String> getAllIndexTypes() {
        if (specificIndexes == null) {
            return new HashSet<>();
        }
        // The key set is a live view of the map, so later changes to the map show through it.
        return specificIndexes.keySet();
    }
}
