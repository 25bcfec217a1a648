/*
 * Binds Elasticsearch connection settings and index names from the log.platform.es.* Spring
 * properties, then builds a RestHighLevelClient bean named elasticSearchClient from the connection
 * settings. client() splits the comma-separated address list into hosts and attaches a failure
 * listener that logs the failed node. It adds basic credentials only when the encryption flag
 * equals "1", and applies an IO thread count and three timeouts. The index names and search count
 * play no part in building the client and are only exposed through getters. equals, hashCode and
 * toString cover all fourteen property fields.
 */
package com.quanovio.logplatform.config;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.elasticsearch.client.Node;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;

@Configuration

public class ElasticSearchConfig {

    private static  final Logger log = LoggerFactory.getLogger(ElasticSearchConfig.class);

    @Value("${log.platform.es.addresses:127.0.0.1}")
    private String addresses;
    /**
     * Username and password are sent only when isEncrypted is "1"; both default to empty strings.
     */
    @Value("${log.platform.es.username:}")
    private String username;
    @Value("${log.platform.es.password:}")
    private String password;
    /**
     * The index name properties default to empty and are not read by client().
     */
    @Value("${log.platform.es.reqInIndexName:}")
    private String reqInIndexName;
    @Value("${log.platform.es.reqOutIndexName:}")
    private String reqOutIndexName;
    @Value("${log.platform.es.rspInIndexName:}")
    private String rspInIndexName;
    @Value("${log.platform.es.rspOutIndexName:}")
    private String rspOutIndexName;
    @Value("${log.platform.es.exceptionIndexName:}")
    private String exceptionIndexName;
    /**
     * Defaults to -1 when the property is absent.
     */
    @Value("${log.platform.es.searchNum:-1}")
    private Integer indexSearchNum;
    /**
     * Defaults to "1", so credentials are attached unless the property is set to another value,
     * even when username and password are left empty.
     */
    @Value("${log.platform.es.encrypted:1}")
    private String isEncrypted;
    /**
     * Passed to the IO reactor as its IO thread count; it does not cap a connection pool. Default
     * 600.
     */
    @Value("${log.platform.es.max.connect.numb:600}")
    private  int maxConnectNumb;
    /**
     * Timeouts are in milliseconds, as Apache RequestConfig expects: 30000 for connecting and for
     * socket reads, 6000 for obtaining a connection from the pool.
     */
    @Value("${log.platform.es.connect.timeout:30000}")
    private  int connectTimeout;
    @Value("${log.platform.es.socket.timeout:30000}")
    private  int socketTimeout;
    @Value("${log.platform.es.request.connect.timeout:6000}")
    private  int requestConnectTimeout;

    /**
     * Built from RequestOptions.DEFAULT with nothing changed, so it behaves like the default
     * options and is shared as one static instance.
     */
    public static final RequestOptions COMMON_OPTIONS;
    static {
        RequestOptions.Builder builder = RequestOptions.DEFAULT.toBuilder();
        COMMON_OPTIONS = builder.build();
    }

    /**
     * Calling equals on this constant rather than on isEncrypted makes a null flag compare as
     * false instead of throwing.
     */
    private final static String IS_ENCRYPTED="1";
    /***
     * es客户端
     */
    @Bean("elasticSearchClient")
    public RestHighLevelClient client() {

        if (StringUtils.isEmpty(addresses)) {
            return null;
        }

        // Example: "h1:9200,h2:9200" splits into ["h1:9200", "h2:9200"]; an entry HttpHost.create
        // cannot parse throws and stops the bean from being built.
        List<String> nodeList = new ArrayList<String>(Arrays.asList(addresses.split(",")));
        // Logs the parsed node list as a JSON array so the hosts actually used appear at startup.
        log.info("es.config.addresses：{}", JSON.toJSONString(nodeList));
        HttpHost[] httpHosts = nodeList.stream()
                .map(HttpHost::create)
                .toArray(HttpHost[]::new);

        RestClientBuilder restClientBuilder = RestClient.builder(httpHosts);

        // Called by RestClient each time it marks a node as failed; the base listener runs first
        // and the host name is then logged.
        restClientBuilder.setFailureListener(new RestClient.FailureListener() {
            @Override
            public void onFailure(Node node) {
                super.onFailure(node);
                log.error(node.getHost().getHostName() + "===节点失败了");
            }
        });

        // RestClient invokes this callback while it builds its async HTTP client, so the fields
        // are read at that point and must already be bound.
        restClientBuilder.setHttpClientConfigCallback(
                (HttpAsyncClientBuilder httpAsyncClientBuilder) -> {
            // AuthScope.ANY applies the same credentials to every host and realm in the list.
            if(IS_ENCRYPTED.equals(isEncrypted)){
                // 需要账号密码连接ES，设置账号密码
                final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                credentialsProvider.setCredentials(AuthScope.ANY,
                        new UsernamePasswordCredentials(username, password));
                httpAsyncClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
            }

            // IO线程数
            httpAsyncClientBuilder.setDefaultIOReactorConfig(IOReactorConfig.custom()
                    .setIoThreadCount(maxConnectNumb)
                    .build());

            // The IO thread setting above is applied whether or not credentials were added; the
            // builder must be returned for RestClient to use it.
            return httpAsyncClientBuilder;
        });


        // Connect timeout bounds the TCP connect, socket timeout bounds waiting for data, and
        // connection request timeout bounds waiting for a free pooled connection.
        restClientBuilder.setRequestConfigCallback(requestConfigBuilder ->
                requestConfigBuilder.setConnectTimeout(connectTimeout)
                .setSocketTimeout(socketTimeout)
                .setConnectionRequestTimeout(requestConnectTimeout));


        // The high-level client builds the low-level RestClient from this builder; whoever holds
        // it owns the underlying connections until it is closed.
        return new RestHighLevelClient(restClientBuilder);
    }



    public String getAddresses() {
        return addresses;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getReqInIndexName() {
        return reqInIndexName;
    }

    public String getReqOutIndexName() {
        return reqOutIndexName;
    }

    public String getRspInIndexName() {
        return rspInIndexName;
    }

    public String getRspOutIndexName() {
        return rspOutIndexName;
    }

    public String getExceptionIndexName() {
        return exceptionIndexName;
    }

    public Integer getIndexSearchNum() {
        return indexSearchNum;
    }

    public String getIsEncrypted() {
        return isEncrypted;
    }

    public int getMaxConnectNumb() {
        return maxConnectNumb;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public int getRequestConnectTimeout() {
        return requestConnectTimeout;
    }

    /**
     * Setters change only the fields; a client already built by client() keeps the values it read
     * during construction.
     */
    public void setAddresses(String addresses) {
        this.addresses = addresses;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setReqInIndexName(String reqInIndexName) {
        this.reqInIndexName = reqInIndexName;
    }

    public void setReqOutIndexName(String reqOutIndexName) {
        this.reqOutIndexName = reqOutIndexName;
    }

    public void setRspInIndexName(String rspInIndexName) {
        this.rspInIndexName = rspInIndexName;
    }

    public void setRspOutIndexName(String rspOutIndexName) {
        this.rspOutIndexName = rspOutIndexName;
    }

    public void setExceptionIndexName(String exceptionIndexName) {
        this.exceptionIndexName = exceptionIndexName;
    }

    public void setIndexSearchNum(Integer indexSearchNum) {
        this.indexSearchNum = indexSearchNum;
    }

    public void setIsEncrypted(String isEncrypted) {
        this.isEncrypted = isEncrypted;
    }

    public void setMaxConnectNumb(int maxConnectNumb) {
        this.maxConnectNumb = maxConnectNumb;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public void setRequestConnectTimeout(int requestConnectTimeout) {
        this.requestConnectTimeout = requestConnectTimeout;
    }

    @Override
    public boolean equals(Object o) {
        // Identity short-circuits, then type check, then canEqual so a subclass that overrides
        // canEqual can refuse equality and keep the relation symmetric.
        if (o == this) return true;
        if (!(o instanceof ElasticSearchConfig)) return false;
        final ElasticSearchConfig other = (ElasticSearchConfig) o;
        if (!other.canEqual(this)) return false;
        final Object this$addresses = this.getAddresses();
        final Object other$addresses = other.getAddresses();
        // Null-safe comparison: two nulls match, one null against a value does not, otherwise
        // String/Integer equals decides.
        if (this$addresses == null ? other$addresses != null : !this$addresses.equals(other$addresses)) return false;
        final Object this$username = this.getUsername();
        final Object other$username = other.getUsername();
        if (this$username == null ? other$username != null : !this$username.equals(other$username)) return false;
        final Object this$password = this.getPassword();
        final Object other$password = other.getPassword();
        if (this$password == null ? other$password != null : !this$password.equals(other$password)) return false;
        final Object this$reqInIndexName = this.getReqInIndexName();
        final Object other$reqInIndexName = other.getReqInIndexName();
        if (this$reqInIndexName == null ? other$reqInIndexName != null : !this$reqInIndexName.equals(other$reqInIndexName))
            return false;
        final Object this$reqOutIndexName = this.getReqOutIndexName();
        final Object other$reqOutIndexName = other.getReqOutIndexName();
        if (this$reqOutIndexName == null ? other$reqOutIndexName != null : !this$reqOutIndexName.equals(other$reqOutIndexName))
            return false;
        final Object this$rspInIndexName = this.getRspInIndexName();
        final Object other$rspInIndexName = other.getRspInIndexName();
        if (this$rspInIndexName == null ? other$rspInIndexName != null : !this$rspInIndexName.equals(other$rspInIndexName))
            return false;
        final Object this$rspOutIndexName = this.getRspOutIndexName();
        final Object other$rspOutIndexName = other.getRspOutIndexName();
        if (this$rspOutIndexName == null ? other$rspOutIndexName != null : !this$rspOutIndexName.equals(other$rspOutIndexName))
            return false;
        final Object this$exceptionIndexName = this.getExceptionIndexName();
        final Object other$exceptionIndexName = other.getExceptionIndexName();
        if (this$exceptionIndexName == null ? other$exceptionIndexName != null : !this$exceptionIndexName.equals(other$exceptionIndexName))
            return false;
        final Object this$indexSearchNum = this.getIndexSearchNum();
        final Object other$indexSearchNum = other.getIndexSearchNum();
        if (this$indexSearchNum == null ? other$indexSearchNum != null : !this$indexSearchNum.equals(other$indexSearchNum))
            return false;
        final Object this$isEncrypted = this.getIsEncrypted();
        final Object other$isEncrypted = other.getIsEncrypted();
        if (this$isEncrypted == null ? other$isEncrypted != null : !this$isEncrypted.equals(other$isEncrypted))
            return false;
        // The four int settings are primitives, so they are compared directly with !=.
        if (this.getMaxConnectNumb() != other.getMaxConnectNumb()) return false;
        if (this.getConnectTimeout() != other.getConnectTimeout()) return false;
        if (this.getSocketTimeout() != other.getSocketTimeout()) return false;
        if (this.getRequestConnectTimeout() != other.getRequestConnectTimeout()) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ElasticSearchConfig;
    }

    @Override
    public int hashCode() {
        // Hash combines fields in declaration order as result = result * 59 + fieldHash, using 43
        // for null; e.g. with addresses null the first step gives 1 * 59 + 43 = 102.
        final int PRIME = 59;
        int result = 1;
        final Object $addresses = this.getAddresses();
        result = result * PRIME + ($addresses == null ? 43 : $addresses.hashCode());
        final Object $username = this.getUsername();
        result = result * PRIME + ($username == null ? 43 : $username.hashCode());
        final Object $password = this.getPassword();
        result = result * PRIME + ($password == null ? 43 : $password.hashCode());
        final Object $reqInIndexName = this.getReqInIndexName();
        result = result * PRIME + ($reqInIndexName == null ? 43 : $reqInIndexName.hashCode());
        final Object $reqOutIndexName = this.getReqOutIndexName();
        result = result * PRIME + ($reqOutIndexName == null ? 43 : $reqOutIndexName.hashCode());
        final Object $rspInIndexName = this.getRspInIndexName();
        result = result * PRIME + ($rspInIndexName == null ? 43 : $rspInIndexName.hashCode());
        final Object $rspOutIndexName = this.getRspOutIndexName();
        result = result * PRIME + ($rspOutIndexName == null ? 43 : $rspOutIndexName.hashCode());
        final Object $exceptionIndexName = this.getExceptionIndexName();
        result = result * PRIME + ($exceptionIndexName == null ? 43 : $exceptionIndexName.hashCode());
        final Object $indexSearchNum = this.getIndexSearchNum();
        result = result * PRIME + ($indexSearchNum == null ? 43 : $indexSearchNum.hashCode());
        final Object $isEncrypted = this.getIsEncrypted();
        result = result * PRIME + ($isEncrypted == null ? 43 : $isEncrypted.hashCode());
        // Primitive ints are added as their own value, so a connect timeout of 30000 contributes
        // 30000 at that step.
        result = result * PRIME + this.getMaxConnectNumb();
        result = result * PRIME + this.getConnectTimeout();
        result = result * PRIME + this.getSocketTimeout();
        result = result * PRIME + this.getRequestConnectTimeout();
        return result;
    }

    @Override
    public String toString() {
        // Lists every property field in declaration order, reading each through its getter.
        return "ElasticSearchConfig(addresses=" + this.getAddresses() + ", username=" + this.getUsername() + ", password=" + this.getPassword() + ", reqInIndexName=" + this.getReqInIndexName() + ", reqOutIndexName=" + this.getReqOutIndexName() + ", rspInIndexName=" + this.getRspInIndexName() + ", rspOutIndexName=" + this.getRspOutIndexName() + ", exceptionIndexName=" + this.getExceptionIndexName() + ", indexSearchNum=" + this.getIndexSearchNum() + ", isEncrypted=" + this.getIsEncrypted() + ", maxConnectNumb=" + this.getMaxConnectNumb() + ", connectTimeout=" + this.getConnectTimeout() + ", socketTimeout=" + this.getSocketTimeout() + ", requestConnectTimeout=" + this.getRequestConnectTimeout() + ")";
    }
}
