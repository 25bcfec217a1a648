/*
 * Binds the settings under the com.quanovio.logplatform prefix that the search service needs to
 * reach the log platform. They are the base address, the aggregation path that is appended to that
 * address, and the index name sent with each query; each setting has a default.
 */
package com.quanovio.logplatform.config;

import java.io.Serializable;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "com.quanovio.logplatform")
@Data
public class LogPlatformProperties implements Serializable {

    /**
     *  日志平台地址
     */
    private String addr = "http://192.168.15.70:8080";

    /**
     *  聚合接口路径
     */
    private String aggsPath = "/api/aggsSearch";

    /**
     * 数据索引名称
     */
    private String indexName = "log_sjzpyc_ability";
}
