/* Stand-in for the maker's libraries' own Spring configuration: registers their beans from settings. */
package com.quanovio.portalcommon.config;

import com.quanovio.atp.base.constant.ConstantBaseVersion;
import com.quanovio.plugin.cache.CacheClient;
import com.quanovio.plugin.file.oss.OssConfig;
import com.quanovio.portalcommon.api.AbilityAPI;
import com.quanovio.portalcommon.api.UserAPI;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.data.redis.core.StringRedisTemplate;

@AutoConfiguration(after = RedisAutoConfiguration.class)
public class PortalStubAutoConfiguration {

    @Bean
    public UserAPI userAPI(@Value("${portal.stub.login-user-id:1}") Long loginUserId) {
        return new UserAPI(loginUserId);
    }

    @Bean
    public AbilityAPI abilityAPI(Environment environment) {
        return new AbilityAPI(Binder.get(environment)
                .bind("portal.stub.ability-enames", Bindable.listOf(String.class)).orElse(List.of()));
    }

    @Bean
    public CacheClient cacheClient(StringRedisTemplate redis) {
        return new CacheClient(redis);
    }

    @Bean
    @ConfigurationProperties(prefix = "oss")
    public OssConfig ossConfig() {
        return new OssConfig();
    }

    @Bean
    public ConstantBaseVersion constantBaseVersion(@Value("${atp.base.key-prefix:atp:}") String keyPrefix) {
        return new ConstantBaseVersion(keyPrefix);
    }
}
