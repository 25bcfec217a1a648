/*
 * Builds the shared Elasticsearch high-level client from log.platform.es properties and works out
 * the index name for each logging stage. The client bean splits the comma-separated address list
 * into hosts, adds basic credentials when the encrypted flag is "1", and applies IO thread and
 * timeout settings. Index names come from per-stage properties. getIndexNameByAbility asks
 * IndexMappingConfig for an index type tied to the ability; when one exists it is inserted into
 * the stage's default pattern before the first wildcard, and otherwise the stage default is
 * returned unchanged.
 */
package com.quanovio.logplatform.config;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Data;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.elasticsearch.client.Node;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.util.StringUtils;

/**
 * @description :  es config
 */

@Configuration
@Data
public class AbilityLogElasticSearchConfig {
    private static final Logger log = LoggerFactory.getLogger(AbilityLogElasticSearchConfig.class);

    @Value("${log.platform.es.addresses:127.0.0.1}")
    private String addresses;
    @Value("${log.platform.es.username:}")
    private String username;
    @Value("${log.platform.es.password:}")
    private String password;
    // 存储入入参信息的索引名称
    @Value("${log.platform.es.reqInIndexName:}")
    private String reqInIndexName;
    // 存储出入参信息的索引名称
    @Value("${log.platform.es.reqOutIndexName:}")
    private String reqOutIndexName;
    @Value("${log.platform.es.fullStack:}")
    private String fullStackIndexName;
    // 存储入出参信息的索引名称
    @Value("${log.platform.es.rspInIndexName:}")
    private String rspInIndexName;
    // 存储出出参信息的索引名称
    @Value("${log.platform.es.rspOutIndexName:}")
    private String rspOutIndexName;
    // 异常信息索引名称
    @Value("${log.platform.es.exceptionIndexName:}")
    private String exceptionIndexName;
    @Value("${log.platform.es.searchNum:-1}")
    private Integer indexSearchNum;
    @Value("${log.platform.es.encrypted:1}")
    private String isEncrypted;
    @Value("${log.platform.es.max.connect.numb:600}")
    private int maxConnectNumb;
    @Value("${log.platform.es.connect.timeout:30000}")
    private int connectTimeout;
    @Value("${log.platform.es.socket.timeout:30000}")
    private int socketTimeout;
    @Value("${log.platform.es.request.connect.timeout:6000}")
    private int requestConnectTimeout;

    // 自定义索引映射配置
    @Autowired
    private IndexMappingConfig indexMappingConfig;

    /**
     * Built once at class load from a copy of the default options and shared as a static, so every
     * caller uses the same instance.
     */
    public static final RequestOptions COMMON_OPTIONS;

    private static final String IS_ENCRYPTED = "1";

    static {
        RequestOptions.Builder builder = RequestOptions.DEFAULT.toBuilder();
        COMMON_OPTIONS = builder.build();
    }

    @Bean
    @Primary
    public RestHighLevelClient client() {
        // An address property that is present but empty makes this bean method return null instead
        // of building a client.
        if (StringUtils.isEmpty(addresses)) {
            return null;
        }
        List<String> nodeList = new ArrayList<>(Arrays.asList(addresses.split(",")));
        log.info("es.config.addresses：{}", JSON.toJSONString(nodeList));
        HttpHost[] httpHosts = nodeList.stream().map(HttpHost::create).toArray(HttpHost[]::new);
        RestClientBuilder restClientBuilder = RestClient.builder(httpHosts);
        restClientBuilder.setFailureListener(new RestClient.FailureListener() {
            @Override
            public void onFailure(Node node) {
                super.onFailure(node);
                // Only the host name is logged; the port and scheme of the failed node are left
                // out.
                log.error(node.getHost().getHostName() + "===节点失败了");
            }
        });
        restClientBuilder.setHttpClientConfigCallback(httpAsyncClientBuilder -> {
            // Basic credentials are attached only when the flag equals "1", which is the default;
            // any other value sends requests without a credentials provider.
            if (IS_ENCRYPTED.equals(isEncrypted)) {
                CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
                httpAsyncClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
            }
            // The max-connect property is applied as the IO reactor thread count (600 by default),
            // not as a connection pool size.
            httpAsyncClientBuilder.setDefaultIOReactorConfig(IOReactorConfig.custom().setIoThreadCount(maxConnectNumb).build());
            return httpAsyncClientBuilder;
        });
        // All values are milliseconds: 30000 to connect, 30000 for socket reads, and 6000 to
        // obtain a connection from the pool.
        restClientBuilder.setRequestConfigCallback(requestConfigBuilder ->
                requestConfigBuilder.setConnectTimeout(connectTimeout)
                        .setSocketTimeout(socketTimeout)
                        .setConnectionRequestTimeout(requestConnectTimeout));
        return new RestHighLevelClient(restClientBuilder);
    }

    /**
     * 根据能力英文名和索引阶段获取对应的索引名称
     * @param abilityName 能力英文名
     * @param indexStage 索引阶段（reqIn, reqOut, rspIn, rspOut, fullStack, exception）
     * @return 索引名称
     */
    public String getIndexNameByAbility(String abilityName, String indexStage) {
        // With an empty ability name, the stage alone picks the name, so ability "" with stage
        // "reqIn" returns the reqIn property.
        if (StringUtils.isEmpty(abilityName) || StringUtils.isEmpty(indexStage)) {
            return getDefaultIndexName(indexStage);
        }

        // 检查自定义索引映射
        if (indexMappingConfig != null) {
            // Example: if the ability maps to type "t" and the stage default is "req-in-*", the
            // result is "req-in-t-*".
            String indexType = indexMappingConfig.getIndexTypeByAbilityName(abilityName);
            if (!StringUtils.isEmpty(indexType)) {
                return buildIndexName(indexStage, indexType);
            }
        }

        // 返回默认索引名称
        return getDefaultIndexName(indexStage);
    }

    /**
     * 获取默认索引名称
     */
    private String getDefaultIndexName(String indexStage) {
        // Matching is exact and case-sensitive, and any unrecognised stage, such as "reqin", falls
        // back to the fullStack index name.
        switch (indexStage) {
            case "reqIn":
                return reqInIndexName;
            case "reqOut":
                return reqOutIndexName;
            case "rspIn":
                return rspInIndexName;
            case "rspOut":
                return rspOutIndexName;
            case "fullStack":
                return fullStackIndexName;
            case "exception":
                return exceptionIndexName;
            default:
                return fullStackIndexName;
        }
    }

    /**
     * 构建索引名称
     * 例如：abilityfront-full-logs-* -> abilityfront-full-logs-aio-*
     */
    private String buildIndexName(String indexStage, String indexType) {
        // A stage whose default name has no "*" keeps that default name. Only the first wildcard
        // gets the prefix, so "a-*-b-*" with type "t" gives "a-t-*-b-*".
        String baseIndex = getDefaultIndexName(indexStage);
        // 在第一个 "*" 之前插入 indexType 和 "-"
        int wildcardIndex = baseIndex.indexOf("*");
        // When the stage property is unset, its default is empty, and that empty name is returned
        // unchanged.
        if (wildcardIndex < 0) {
            return baseIndex;
        }
        return baseIndex.substring(0, wildcardIndex) + indexType + "-" + baseIndex.substring(wildcardIndex);
    }
}
