/*
 * Answers log queries for an Elasticsearch-backed log platform and reshapes the hits into pages,
 * timing figures, error summaries, exports and replay commands. A request object becomes a bool
 * query in buildBoolQuery, and singleSearch runs one paged, newest-first search with it. getIndex
 * either searches an index pattern in one go or lists the matching indices, groups them by the
 * name part before the first a.b.c segment, and searches the top few of each group in parallel on
 * the shared pool before merging them into one page. getIndexWithCompensation tries an
 * ability-specific full-stack index first and falls back to the global one, and every public query
 * goes through getReqOut into that path. The pool is created in initAbilityLogListExecutor, so
 * getIndex needs the container to have run that setup first.
 */
package com.quanovio.logplatform.service.impl;

import com.alibaba.excel.util.DateUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.quanovio.logplatform.config.AbilityLogElasticSearchConfig;
import com.quanovio.logplatform.config.IndexMappingConfig;
import com.quanovio.logplatform.model.req.QueryDataReqBO;
import com.quanovio.logplatform.model.rsp.CalculatTimeBO;
import com.quanovio.logplatform.model.rsp.CaluclatTimeListBO;
import com.quanovio.logplatform.model.rsp.ExceptionLogRspBo;
import com.quanovio.logplatform.model.rsp.GetAvgTimeBO;
import com.quanovio.logplatform.model.rsp.GetErrorMessageBO;
import com.quanovio.logplatform.model.rsp.GetLogBO;
import com.quanovio.logplatform.model.rsp.GetTimeBO;
import com.quanovio.logplatform.service.LogTransactionService;
import com.quanovio.logplatform.util.GzipUtil;
import com.quanovio.plugin.common.util.BeanMapper;
import com.quanovio.portalcommon.constant.CodeMsg;
import com.quanovio.portalcommon.model.bo.RspBO;
import com.quanovio.portalcommon.model.page.RspPage;
import com.quanovio.portalcommon.util.DateUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.BucketOrder;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

@Service
public class LogTransactionServiceImpl implements LogTransactionService {

    private static final Logger log = LoggerFactory.getLogger(LogTransactionServiceImpl.class);
    /**
     * Only the exact text AND makes the analysed message matches require every term; any other
     * value, including the default, leaves them at OR.
     */
    @Value(value = "${log.platform.query.opera:OR}")
    private String operation;
    /**
     * Set on the bool query that wraps the two message clauses; Elasticsearch rounds a percentage
     * down, so 80% of two should clauses means at least one of them must match.
     */
    @Value(value = "${log.platform.query.mumShouldMatch:80%}")
    private String minimumShouldMatch;

    @Autowired
    private RestHighLevelClient client;

    private final RequestOptions options = RequestOptions.DEFAULT;

    @Autowired
    private AbilityLogElasticSearchConfig abilityLogElasticSearchConfig;

    @Autowired
    private IndexMappingConfig indexMappingConfig;

    /**
     * Pool for the per-index searches in getIndex; it stays null until initAbilityLogListExecutor
     * has run after injection.
     */
    private ExecutorService executorService;

    /**
     * When true, singleSearch logs the index name and the complete search source before each
     * request.
     */
    @Value(value = "${log.platform.query.showLog:true}")
    private Boolean showLog;

    @PostConstruct
    public void initAbilityLogListExecutor() {
        // Keeps 50 core threads and grows toward 100 only once the 10000-slot queue is full, as
        // ThreadPoolExecutor does. With the default abort policy a further task makes runAsync
        // throw RejectedExecutionException, which the outer catch in getIndex turns into an error
        // response. Threads above the core count end after 5 idle minutes.
        executorService = new ThreadPoolExecutor(
                50,
                100,
                5L,
                TimeUnit.MINUTES,
                new LinkedBlockingQueue<>(10000),
                new ThreadFactory() {
                    // Counter for thread names, so pool threads show up as AbilityLog_TNO_1,
                    // AbilityLog_TNO_2 and so on in logs and thread dumps.
                    final AtomicInteger sn = new AtomicInteger();
                    @Override
                    public Thread newThread(@NotNull Runnable runnable) {
                        Thread t = new Thread(runnable);
                        t.setName("AbilityLog_TNO_" + sn.incrementAndGet());
                        return t;
                    }
                }
        );
        log.info("initAbilityLogListExecutor 初始化......");
    }

    /**
     * Reports whether the index or pattern exists; any client failure is printed and read as
     * false, so the declared exception never leaves this method.
     */
    public boolean checkIndex(String index) throws Exception {
        try {
            return client.indices().exists(new GetIndexRequest(index), options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Each non-blank request field adds a must clause, so the filters combine with AND and an
     * all-blank request matches every document. indexName is accepted but plays no part in the
     * query.
     */
    private BoolQueryBuilder buildBoolQuery(String indexName, QueryDataReqBO queryDataReqBO) {
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();

        if (StringUtils.isNotBlank(queryDataReqBO.getAbilityName())) {
            boolQueryBuilder.must(QueryBuilders.matchQuery("abilityName", queryDataReqBO.getAbilityName()));
        }
        if (StringUtils.isNotBlank(queryDataReqBO.getAbilityEname())) {
            boolQueryBuilder.must(QueryBuilders.matchQuery("abilityEname", queryDataReqBO.getAbilityEname()));
        }
        if (StringUtils.isNotBlank(queryDataReqBO.getInputProtocal())) {
            boolQueryBuilder.must(QueryBuilders.matchQuery("inputProtocal", queryDataReqBO.getInputProtocal()));
        }
        if (StringUtils.isNotBlank(queryDataReqBO.getOutputProtocal())) {
            boolQueryBuilder.must(QueryBuilders.matchQuery("outputProtocal", queryDataReqBO.getOutputProtocal()));
        }
        if (StringUtils.isNotBlank(queryDataReqBO.getTraceId())) {
            boolQueryBuilder.must(QueryBuilders.matchQuery("traceId", queryDataReqBO.getTraceId()));
        }
        if (StringUtils.isNotBlank(queryDataReqBO.getBusinessCenterCode())) {
            boolQueryBuilder.must(QueryBuilders.matchQuery("businessCenterCode", queryDataReqBO.getBusinessCenterCode()));
        }
        // The operator applies only to the analysed message match; the wildcard clause next to it
        // ignores it.
        Operator operator = Operator.OR;
        if ("AND".equals(operation)) {
            operator = Operator.AND;
        }
        // A message filter passes when the keyword text contains the value as a substring (boost
        // 10) or the analysed field matches it. The boost(2) call chains onto the inner bool
        // returned by should, so it weights the whole message clause, not just the match query.
        if (StringUtils.isNotBlank(queryDataReqBO.getRequestMessage())) {
            boolQueryBuilder.must(QueryBuilders.boolQuery()
                    .should(QueryBuilders.wildcardQuery("requestMessage.keyword", "*" + queryDataReqBO.getRequestMessage() + "*").boost(10))
                    .should(QueryBuilders.matchQuery("requestMessage", queryDataReqBO.getRequestMessage()).operator(operator)).boost(2)
                    .minimumShouldMatch(minimumShouldMatch));
        }
        if (StringUtils.isNotBlank(queryDataReqBO.getRespondMessage())) {
            boolQueryBuilder.must(QueryBuilders.boolQuery()
                    .should(QueryBuilders.wildcardQuery("respondMessage.keyword", "*" + queryDataReqBO.getRespondMessage() + "*").boost(10))
                    .should(QueryBuilders.matchQuery("respondMessage", queryDataReqBO.getRespondMessage()).operator(operator)).boost(2)
                    .minimumShouldMatch(minimumShouldMatch));

        }
        if (StringUtils.isNotBlank(queryDataReqBO.getErrorType())) {
            boolQueryBuilder.must(QueryBuilders.matchQuery("errorType", queryDataReqBO.getErrorType()));
        }

        if (StringUtils.isNotBlank(queryDataReqBO.getHsn())) {
            boolQueryBuilder.must(QueryBuilders.matchQuery("hsn", queryDataReqBO.getHsn()));
        }

        // times must hold at least two entries, start then end, both inclusive. The range runs on
        // the keyword field, so values compare as text and must share one fixed-width format to
        // order by time.
        if (queryDataReqBO.getTimes() != null) {
            boolQueryBuilder.must(QueryBuilders.rangeQuery("joinTime.keyword").gte(queryDataReqBO.getTimes().get(0)).lte(queryDataReqBO.getTimes().get(1)));
        }

        // Used only when both ends are present; a start without an end, or the reverse, adds
        // nothing. If times is also set, both ranges must hold.
        if (!ObjectUtils.isEmpty(queryDataReqBO.getStarTime()) && !ObjectUtils.isEmpty(queryDataReqBO.getEndTime())) {
            boolQueryBuilder.must(QueryBuilders.rangeQuery("joinTime.keyword").gte(queryDataReqBO.getStarTime()).lte(queryDataReqBO.getEndTime()));
        }

        // A single trace id is matched like traceId. With two or more, the first two act as
        // inclusive bounds of a text range on traceId.keyword and any later ids are not used. An
        // empty list adds no clause.
        if (queryDataReqBO.getTraceIds() != null) {
            if (queryDataReqBO.getTraceIds().size() == 1) {
                boolQueryBuilder.must(QueryBuilders.matchQuery("traceId", queryDataReqBO.getTraceIds().get(0)));
            } else if (queryDataReqBO.getTraceIds().size() > 1) {
                boolQueryBuilder.must(QueryBuilders.rangeQuery("traceId.keyword").gte(queryDataReqBO.getTraceIds().get(0)).lte(queryDataReqBO.getTraceIds().get(1)));
            }
        }
        return boolQueryBuilder;
    }

    /**
     * Returns a JSONObject with "data" (each hit's source map plus "id") and "totalHits", or null
     * when the search throws; callers read null as no rows and no hits.
     */
    private JSONObject singleSearch(String indexName, QueryDataReqBO queryDataReqBO){
        int pageNo = queryDataReqBO.getPageNo();
        int pageSize = queryDataReqBO.getPageSize();
        SearchRequest searchRequest = new SearchRequest(indexName);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        // pageNo counts from 1: pageNo 3 with pageSize 20 skips 40 hits and asks for up to 20.
        sourceBuilder.from((pageNo - 1) * pageSize).size(pageSize);
        BoolQueryBuilder boolQueryBuilder = this.buildBoolQuery(indexName, queryDataReqBO);
        sourceBuilder.query(boolQueryBuilder);
        sourceBuilder.explain(Boolean.FALSE);
        // Newest first by @timestamp; trackTotalHits makes totalHits exact instead of stopping at
        // Elasticsearch's default count cap.
        sourceBuilder.sort("@timestamp", SortOrder.DESC);
        sourceBuilder.trackTotalHits(true);
        if (Boolean.TRUE.equals(showLog)) {
            log.info("es日志查询:{} 入参: {}", indexName, sourceBuilder);
        }

        // Empty include and exclude lists return the whole _source of every hit.
        sourceBuilder.fetchSource(new String[0], new String[0]);

        searchRequest.source(sourceBuilder);

        try {
            SearchResponse searchResp = client.search(searchRequest, options);
            List<Map<String, Object>> data = new ArrayList<>();
            SearchHit[] searchHitArr = searchResp.getHits().getHits();
            for (SearchHit searchHit : searchHitArr) {
                Map<String, Object> temp = searchHit.getSourceAsMap();
                // The hit id is stored under "id", replacing any source field of that name.
                temp.put("id", searchHit.getId());
                data.add(temp);
            }
            JSONObject rsp = new JSONObject();
            rsp.put("data", data);
            // Stored as a long; getIndex reads it back through getString and Long.parseLong.
            rsp.put("totalHits", searchResp.getHits().getTotalHits().value);
            return rsp;
        } catch (Exception e) {
            log.error(indexName + "数据查询失败:" + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Global queries search indexName once and let Elasticsearch page across it. Otherwise the
     * matching indices are grouped, the newest few per group are searched in parallel, and their
     * pages are merged, re-sorted and cut here. Any exception ends in the 读取失败 error response.
     */
    @Override
    public RspBO getIndex(String indexName, QueryDataReqBO queryDataReqBO) {
        try {

            //获取所有索引
            Request request = new Request("GET", "/_cat/indices/" + indexName + "?h=i,v&s=index:desc");
            // Holds the _cat text, one index row per newline, sorted by index name descending. If
            // the call fails it stays empty, indicesList stays empty too, and a non-global query
            // then returns an empty page.
            String indicesListStr = "";
            try {
                indicesListStr = EntityUtils.toString(client.getLowLevelClient().performRequest(request).getEntity());
            } catch (IOException e) {
                log.error("索引获取异常：" + e.getMessage(), e);
            }
            Boolean flag = Boolean.TRUE;
            List<Map<String, Object>> data = new LinkedList<>();
            long totalHits = 0;
            List<String> indicesList = new LinkedList<>();
            int length = 1;
            if (StringUtils.isNotBlank(indicesListStr)) {
                // Each trimmed row of the _cat output is taken as one index name; the prefix test
                // below compares against the whole row.
                List<String> originalIndices = Arrays.stream(indicesListStr.trim().split("\\n")).collect(Collectors.toList());
                Map<String, List<String>> categoryIndexMap = new LinkedHashMap<>();
                String basePrefix = indexName;
                // 如果indexName以*结尾，去掉最后的*，后续用startsWith过滤
                if (indexName.endsWith("*")) {
                    basePrefix = indexName.substring(0, indexName.length() - 1);
                }
                // 正则表达式：匹配“数字.数字.数字”格式 如：1.2.3 2020.1.15 等
                Pattern timePattern = Pattern.compile("\\d+\\.\\d+\\.\\d+");
                // 遍历索引，按分类归类
                for (String index : originalIndices) {
                    // 过滤不匹配前缀的索引
                    if (!index.startsWith(basePrefix)) {
                        continue;
                    }
                    // 提取前缀后的后缀部分（关键：先去掉前缀）
                    String suffix = index.substring(basePrefix.length());
                    // Worked example with prefix "log-": "log-ab-cd-1.2.3" gives suffix
                    // "ab-cd-1.2.3", parts [ab, cd, 1.2.3], the time part at position 2 and the
                    // category "ab-cd". "log-1.2.3" has its time part first and goes to "default",
                    // and "log-ab-x" has none, so the whole suffix "ab-x" is its category.
                    String[] parts = suffix.split("-");
                    //查找第一个符合时间格式的索引位置
                    int timeStartIndex = -1;
                    for (int i = 0; i < parts.length; i++) {
                        if (timePattern.matcher(parts[i]).matches()) {
                            timeStartIndex = i;
                            break;
                        }
                    }
                    //提取分类索引，无时间部分的索引以整个后缀为分类
                    String categoryKey;
                    if (timeStartIndex == 0) {
                        categoryKey = "default";
                    } else {
                        categoryKey = String.join("-", Arrays.copyOfRange(parts, 0, timeStartIndex < 0 ? parts.length : timeStartIndex));
                    }
                    // 分类归集
                    categoryIndexMap.computeIfAbsent(categoryKey, k -> new LinkedList<>()).add(index);
                }

                //各分类截取前N条日期新索引
                List<String> finalIndicesList = new LinkedList<>();
                // Keeps the first indexSearchNum names of each category in _cat order, which are
                // the names that sort highest. Categories keep the order in which they were first
                // seen, because the map is a LinkedHashMap.
                int fetchLength = abilityLogElasticSearchConfig.getIndexSearchNum();
                for (List<String> categoryIndices : categoryIndexMap.values()) {
                    // 取每个分类的前N条日期新索引
                    List<String> subList = categoryIndices.stream()
                            .limit(fetchLength)
                            .collect(Collectors.toList());
                    finalIndicesList.addAll(subList);
                }
                indicesList = finalIndicesList;
                // length sizes the latch and the search loop. It stays 1 only when no index list
                // was read, and in that case the empty-list return below comes first.
                length = indicesList.size();
                if(abilityLogElasticSearchConfig.getReqInIndexName().equals(indexName)) {
                    flag = Boolean.FALSE;
                }
                if(abilityLogElasticSearchConfig.getReqOutIndexName().equals(indexName)) {
                    flag = Boolean.FALSE;
                }
                if(StringUtils.isBlank(queryDataReqBO.getStarTime())&&
                        StringUtils.isBlank(queryDataReqBO.getEndTime())&&
                        StringUtils.isBlank(queryDataReqBO.getBusinessCenterCode())&&
                        StringUtils.isBlank(queryDataReqBO.getTraceId())&&
                        StringUtils.isBlank(queryDataReqBO.getHsn())&&
                        StringUtils.isBlank(queryDataReqBO.getRequestMessage())&&
                        StringUtils.isBlank(queryDataReqBO.getRespondMessage())){
                    flag = Boolean.TRUE;
                }
                if(StringUtils.isBlank(queryDataReqBO.getStarTime()) &&
                        StringUtils.isBlank(queryDataReqBO.getEndTime())){
                    flag = Boolean.FALSE;
                }
            }

            // Global mode skips the category grouping and uses the caller's page number and size
            // directly in one search over indexName.
            if(queryDataReqBO.getGlobalQuery()){
                JSONObject singleData = this.singleSearch(indexName, queryDataReqBO);
                if(!ObjectUtils.isEmpty(singleData)) {
                    data = JSON.parseObject(JSON.toJSONString(singleData.get("data")), new TypeReference<List<Map<String, Object>>>() {});
                    totalHits = Long.parseLong(singleData.getString("totalHits"));
                }
            }else{
                // With no matching index, an empty page with total 0 is returned and the pool is
                // never used.
                if(CollectionUtils.isEmpty(indicesList)){
                    RspPage rspPage = new RspPage(queryDataReqBO.getPageSize(), queryDataReqBO.getPageNo(), data, 0L);
                    return RspBO.success(rspPage);
                }
                // Both maps are keyed by position in indicesList. Skip-list maps take concurrent
                // puts and keep their keys sorted, which the ordered merge relies on. A failed
                // index leaves no entry, so its rows and hits are simply missing.
                Map<Integer, List<Map<String, Object>>> searchData = new ConcurrentSkipListMap<>();
                Map<Integer, Long> searchDataTotalHits = new ConcurrentSkipListMap<>();

                // One count per index. Each task counts down in whenComplete, which runs on both
                // success and failure, so await returns once every task has ended.
                CountDownLatch countDownLatch = new CountDownLatch(length);
                for(int i=0;i<length;i++) {
                    int finalI = i;
                    List<String> finalIndicesList = indicesList;
                    CompletableFuture<Void> searchFuture = CompletableFuture.runAsync(() -> {
                        // Each task changes only its own mapped copy of the request, so the
                        // caller's object, read by all tasks at once, keeps its paging.
                        QueryDataReqBO changedData = BeanMapper.map(queryDataReqBO, QueryDataReqBO.class);
                        // Every index is asked for its newest pageNo×pageSize rows, so the merge
                        // below can cut page pageNo out of all the indices' rows.
                        changedData.setPageNo(1);
                        changedData.setPageSize(queryDataReqBO.getPageNo() * queryDataReqBO.getPageSize());
                        JSONObject singleData = this.singleSearch(finalIndicesList.get(finalI), changedData);
                        if (!ObjectUtils.isEmpty(singleData)) {
                            searchData.put(finalI, JSON.parseObject(JSON.toJSONString(singleData.get("data")), new TypeReference<List<Map<String, Object>>>() {}));
                            searchDataTotalHits.put(finalI, Long.parseLong(singleData.getString("totalHits")));
                        }
                    }, executorService).exceptionally(e -> {
                        log.info("能力调用平台入参查询异常！, ex:{}！", e.getMessage());
                        log.error(e.getMessage(), e);
                        return null;
                    });
                    searchFuture.whenComplete((result, e) -> {
                        countDownLatch.countDown();
                    });
                }

                // 等待所有任务完成
                countDownLatch.await();
                // Concatenate the pages in index order, then re-sort them all by @timestamp and
                // skip the rows of the earlier pages. The sort is stable, so rows with equal or
                // unparseable timestamps keep their per-index order.
                List<Map<String, Object>> allData = searchData.entrySet().stream()
                        .sorted(Map.Entry.comparingByKey())
                        .map(Map.Entry::getValue)
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList());
                data = sortDataByTimeDesc(allData).stream()
                        .skip((long) (queryDataReqBO.getPageNo() - 1) * queryDataReqBO.getPageSize())
                        .collect(Collectors.toList());
                // The total is the sum of each index's exact hit count, so an index whose search
                // failed adds nothing.
                totalHits = searchDataTotalHits.values().stream().mapToLong(l -> l).sum();
            }
            int pageSize = 0;
            // With fullData set, pageSize becomes the total hit count (at least 1) and the merged
            // rows are not trimmed. Math.toIntExact throws ArithmeticException above
            // Integer.MAX_VALUE, which the outer catch turns into an error response. Otherwise the
            // merged rows are cut to pageSize: three indices at pageNo 2 and pageSize 20 give up to
            // 120 rows, of which the newest 20 after the first 20 are kept.
            if(Boolean.TRUE.equals(queryDataReqBO.getFullData())){
                pageSize = Math.max(Math.toIntExact(totalHits), 1);
            }else{
                pageSize = queryDataReqBO.getPageSize();
                data = data.stream().limit(queryDataReqBO.getPageSize()).collect(Collectors.toList());
            }
            RspPage rspPage = new RspPage(pageSize, queryDataReqBO.getPageNo(), data, totalHits);
            return RspBO.success(rspPage);
        } catch (Exception e) {
            // Any exception on the way, including an interrupted await, a number parse or a
            // rejected task, lands here and gives the error response with no page.
            log.error(indexName + "查询异常: " + e.getMessage(), e);
        }
        return RspBO.error("读取失败！");
    }

    /**
     * A blank ability key is handed on as null; the config's getIndexNameByAbility chooses the
     * index for that case.
     */
    private String getIndexNameByAbility(String abilityKey, String indexStage) {
        if(StringUtils.isBlank(abilityKey)) {
            return abilityLogElasticSearchConfig.getIndexNameByAbility(null, indexStage);
        }
        return abilityLogElasticSearchConfig.getIndexNameByAbility(abilityKey, indexStage);
    }

    /**
     * indexStage is never read; every call returns the configured full-stack index name.
     */
    private String getGlobalIndexName(String indexStage) {
        // 全局查询返回默认索引，由具体方法根据globalQuery参数决定是否使用
        return abilityLogElasticSearchConfig.getFullStackIndexName();
    }

    /**
     * 带补偿机制的索引查询
     * 当在特定索引中未查询到数据时，自动在全局索引中查询
     */
    private RspBO getIndexWithCompensation(String abilityEname, String indexStage, QueryDataReqBO queryDataReqBO) {
        // 如果是精确查询（非全局查询），且能力在特定索引中
        if (StringUtils.isNotBlank(abilityEname) 
                && indexMappingConfig != null 
                && indexMappingConfig.isAbilityInSpecificIndex(abilityEname)
                && !queryDataReqBO.getGlobalQuery()) {
            
            // 第一步：在能力特定的全栈索引中查询
            String fullStackIndexName = getIndexNameByAbility(abilityEname, "fullStack");
            // The same request object goes to both attempts, so filters and paging carry over
            // unchanged to the fallback search.
            RspBO specificResult = getIndex(fullStackIndexName, queryDataReqBO);
            
            // 检查结果是否为空
            if (specificResult != null) {
                RspPage rspPage = (RspPage) specificResult.getData();
                // Success is judged by recordsTotal, the hit count, not by the rows on this page,
                // so a page past the end still counts as found when the index holds hits.
                if (rspPage != null && rspPage.getRecordsTotal() != null && rspPage.getRecordsTotal() > 0) {
                    // 特定索引中有数据，直接返回
                    return specificResult;
                }
            }
            
            // 第二步：特定索引中无数据，在全局全栈索引中补偿查询
            String globalIndexName = getGlobalIndexName("fullStack");
            return getIndex(globalIndexName, queryDataReqBO);
        }
        
        // 全局查询或能力不在特定索引中，直接在全局索引中查询
        String globalIndexName = getGlobalIndexName("fullStack");
        // Reached when globalQuery is true, the ability key is blank, the mapping bean is missing,
        // or the ability has no specific index.
        return getIndex(globalIndexName, queryDataReqBO);
    }

    /**
     * Same as getReqOut: all four stage getters run the one full-stack query with its fallback.
     */
    @Override
    public RspBO getReqIn(QueryDataReqBO queryDataReqBO) {
        // 使用全栈日志查询，并支持全局补偿（逻辑同 getReqOut）
        return getReqOut(queryDataReqBO);
    }

    /**
     * Most other methods in this class get their rows through here; routing depends on
     * abilityEname and globalQuery in the request.
     */
    @Override
    public RspBO getReqOut(QueryDataReqBO queryDataReqBO) {
        // 统一使用全栈日志查询，并支持全局补偿
        String abilityKey = queryDataReqBO.getAbilityEname();
        return getIndexWithCompensation(abilityKey, "fullStack", queryDataReqBO);
    }

    @Override
    public RspBO getRspIn(QueryDataReqBO queryDataReqBO) {
        // 使用全栈日志查询，并支持全局补偿（逻辑同 getReqOut）
        return getReqOut(queryDataReqBO);
    }

    @Override
    public RspBO getRspOut(QueryDataReqBO queryDataReqBO) {
        // 使用全栈日志查询，并支持全局补偿（逻辑同 getReqOut）
        return getReqOut(queryDataReqBO);
    }

    /**
     * For each traceId, only the first row of a query by that traceId alone is used, and traces
     * with no rows, or missing one of the four times, are skipped. The result list holds the
     * averages, then the fastest trace, then the slowest, ranked by total time. It is empty when
     * no trace was found.
     */
    @Override
    public RspBO getAvgTime(QueryDataReqBO queryDataReqBO) throws Exception {
        // Running totals for the three averages; n counts the traces that got past both skips and
        // equals list.size() at the end.
        List<GetAvgTimeBO> list = new ArrayList<>();
        Double total = 0.0;
        Double totalReq = 0.0;
        Double totalRsp = 0.0;
        int n = 0;
        List resultList = new ArrayList<>();
        // Each id triggers its own search with a fresh request holding only that traceId, so the
        // caller's other filters and paging are not used.
        for (String traceId : queryDataReqBO.getTraceIds()) {
            QueryDataReqBO condition = new QueryDataReqBO();
            condition.setTraceId(traceId);
            CalculatTimeBO calculatTimeBO = new CalculatTimeBO();
            GetAvgTimeBO getAvgTimeBO = new GetAvgTimeBO();
            RspPage rspPageReqOut = (RspPage) getReqOut(condition).getData();
            if (ObjectUtils.isEmpty(rspPageReqOut.getRows())) {
                continue;
            }
            HashMap hashMap = (HashMap) rspPageReqOut.getRows().get(0);
            // Times come from the row's stageLogTimeStamp map (requestIn, respondIn, respondOut)
            // plus the top-level respondTime. A row without that map gives null, and isAnyBlank
            // treats null as blank.
            calculatTimeBO.setJoinTime(getStageLogTimeStamp(hashMap, "requestIn"));
            calculatTimeBO.setSendTime(getStageLogTimeStamp(hashMap, "respondIn"));
            calculatTimeBO.setRespondTime(ObjectUtils.isEmpty(hashMap.get("respondTime")) ? "" : hashMap.get("respondTime").toString());
            calculatTimeBO.setReceiveTime(getStageLogTimeStamp(hashMap, "respondOut"));
            if (StringUtils.isAnyBlank(calculatTimeBO.getJoinTime(), calculatTimeBO.getSendTime(), calculatTimeBO.getRespondTime(), calculatTimeBO.getReceiveTime())) {
                continue;
            }

            getAvgTimeBO.setTraceId(ObjectUtils.isEmpty(hashMap.get("traceId")) ? "" : hashMap.get("traceId").toString());
            // Example on one day: requestIn 12:00:00.100, respondIn 12:00:00.300, respondOut
            // 12:00:00.900 and respondTime 12:00:01.000 give a total of 900 ms, req 800 ms and rsp
            // 600 ms.
            getAvgTimeBO.setBigTotalTime(timeDifference(calculatTimeBO.getJoinTime(), calculatTimeBO.getRespondTime()));
            total = total + getAvgTimeBO.getBigTotalTime();
            getAvgTimeBO.setReqTime(timeDifference(calculatTimeBO.getJoinTime(), calculatTimeBO.getReceiveTime()));
            totalReq = totalReq + getAvgTimeBO.getReqTime();
            getAvgTimeBO.setRspTime(timeDifference(calculatTimeBO.getSendTime(), calculatTimeBO.getReceiveTime()));
            totalRsp = totalRsp + getAvgTimeBO.getRspTime();
            list.add(getAvgTimeBO);
            n++;
        }
        if (!ObjectUtils.isEmpty(list)) {
            GetTimeBO getTimeBO = new GetTimeBO();
            // Plain means over the kept traces; this branch runs only with at least one trace, so
            // n is never zero here.
            getTimeBO.setAvgTotalTime(total / n);
            getTimeBO.setAvgReqTime(totalReq / n);
            getTimeBO.setAvgRspTime(totalRsp / n);
            resultList.add(getTimeBO);
            // Ascending by total time, so position 0 is the fastest trace and the last position
            // the slowest; with one trace both entries are the same object.
            list.sort(Comparator.comparing(GetAvgTimeBO::getBigTotalTime));
            resultList.add(list.get(0));
            resultList.add(list.get(list.size() - 1));
        }
        return RspBO.success(resultList);
    }

    /**
     * Runs getReqOut and maps every row into a GetLogBO. Page size and number are copied from the
     * request, and the total is the query's hit count.
     */
    public RspPage<GetLogBO> getAllTraceIdsWithParams(QueryDataReqBO queryDataReqBO) throws Exception{
        List<GetLogBO> getLogBOList = new ArrayList<>();

        RspPage rspPage = (RspPage) getReqOut(queryDataReqBO).getData();
        Long recordsTotal = rspPage.getRecordsTotal();
        if (!ObjectUtils.isEmpty(rspPage.getRows())) {
            for (Object row : rspPage.getRows()) {
                HashMap rowMap = (HashMap) row;
                GetLogBO getLogBO = new GetLogBO();
                getLogBO = addNewFieldFromReqOut(getLogBO, rowMap);
                // Message fields fall back to the text "null" when missing or empty, header, time
                // and url fields to an empty string.
                getLogBO.setRespondMessage(ObjectUtils.isEmpty(rowMap.get("respondMessage")) ? "null" : rowMap.get("respondMessage").toString());
                getLogBO.setRespondTime(ObjectUtils.isEmpty(rowMap.get("respondTime")) ? "" : rowMap.get("respondTime").toString());
                getLogBO.setRespondHeaderInfo(ObjectUtils.isEmpty(rowMap.get("respondHeaderInfo")) ? "" : rowMap.get("respondHeaderInfo").toString());
                getLogBO.setSendMessage(ObjectUtils.isEmpty(rowMap.get("sendMessage")) ? "null" : rowMap.get("sendMessage").toString());
                getLogBO.setSendHeaderInfo(ObjectUtils.isEmpty(rowMap.get("sendHeaderInfo")) ? "" : rowMap.get("sendHeaderInfo").toString());
                getLogBO.setUrl(ObjectUtils.isEmpty(rowMap.get("url")) ? "" : rowMap.get("url").toString());
                getLogBO.setRecieveMessage(ObjectUtils.isEmpty(rowMap.get("recieveMessage")) ? "null" : rowMap.get("recieveMessage").toString());
                getLogBO.setRecieveHeaderInfo(ObjectUtils.isEmpty(rowMap.get("recieveHeaderInfo")) ? "" : rowMap.get("recieveHeaderInfo").toString());
                getLogBO.setStageLogTimeStamp(buildStageLogTimeStamp(rowMap));
                // A missing or empty errorType counts as a successful call and is labelled 调用成功.
                String errorTypeValue = ObjectUtils.isEmpty(rowMap.get("errorType")) ? null : rowMap.get("errorType").toString();
                getLogBO.setErrorType(errorTypeValue != null ? errorTypeValue : "调用成功");
                // Total time is joinTime to respondTime in milliseconds; a value not in yyyy-MM-dd
                // HH:mm:ss.SSS form throws ParseException out of this method.
                if (StringUtils.isNotBlank(getLogBO.getJoinTime())&&StringUtils.isNotBlank(getLogBO.getRespondTime())) {
                    getLogBO.setTotalTime(timeDifference(getLogBO.getJoinTime(),getLogBO.getRespondTime()));
                }
                getLogBOList.add(getLogBO);
            }
        }
        return new RspPage(queryDataReqBO.getPageSize(),queryDataReqBO.getPageNo(),getLogBOList,recordsTotal);

    }

    /**
     * Fills the fields shared by both row mappers from the raw row and returns the same object it
     * received.
     */
    public GetLogBO addNewFieldFromReqOut(GetLogBO getLogBO, HashMap map) {
        getLogBO.setAbilityEname(ObjectUtils.isEmpty(map.get("abilityEname")) ? "" : map.get("abilityEname").toString());
        getLogBO.setProviderAppName(ObjectUtils.isEmpty(map.get("providerAppName"))?"":map.get("providerAppName").toString());
        getLogBO.setTraceId(ObjectUtils.isEmpty(map.get("traceId")) ? "" : map.get("traceId").toString());
        getLogBO.setRequestMessage(ObjectUtils.isEmpty(map.get("requestMessage")) ? "null" : map.get("requestMessage").toString());
        getLogBO.setJoinTime(ObjectUtils.isEmpty(map.get("joinTime")) ? "" : map.get("joinTime").toString());
        getLogBO.setBusinessCenterCode(ObjectUtils.isEmpty(map.get("businessCenterCode")) ? "" : map.get("businessCenterCode").toString());
        getLogBO.setHsn(ObjectUtils.isEmpty(map.get("hsn")) ? "" : map.get("hsn").toString());
        getLogBO.setRequestHeaderInfo(ObjectUtils.isEmpty(map.get("requestHeaderInfo")) ? "" : map.get("requestHeaderInfo").toString());
        return getLogBO;
    }

    /**
     * 从 stageLogTimeStamp 对象中获取指定阶段的时间戳
     *
     * @param map   包含 stageLogTimeStamp 的 HashMap
     * @param stage 阶段键（如 "requestIn", "respondIn", "respondOut" 等）
     * @return 时间戳字符串，阶段不存在时返回空字符串，stageLogTimeStamp 不存在时返回 null
     */
    private String getStageLogTimeStamp(HashMap map, String stage) {
        Object stageLogTimeStampObj = map.get("stageLogTimeStamp");
        if (stageLogTimeStampObj instanceof Map) {
            Map<String, Object> stageMap = (Map<String, Object>) stageLogTimeStampObj;
            Object value = stageMap.get(stage);
            return value == null ? "" : value.toString();
        }
        return null;
    }

    /**
     * Like getAllTraceIdsWithParams but keeps only rows with a non-empty errorType. recordsTotal
     * is still the unfiltered hit count, so a page can hold fewer rows than pageSize while the
     * total also counts successful calls.
     */
    public RspPage<GetLogBO> getErrorTraceIdsWithParams(QueryDataReqBO queryDataReqBO) throws ParseException {
        List<GetLogBO> getLogBOList = new ArrayList<>();

        RspPage rspPage = (RspPage) getReqOut(queryDataReqBO).getData();

        Long recordsTotal = rspPage.getRecordsTotal();
        if (!ObjectUtils.isEmpty(rspPage.getRows())) {
            for (Object row : rspPage.getRows()) {
                HashMap rowMap = (HashMap) row;
                String errorTypeValue = ObjectUtils.isEmpty(rowMap.get("errorType")) ? null : rowMap.get("errorType").toString();
                if (errorTypeValue != null) {

                    GetLogBO getLogBO = new GetLogBO();
                    getLogBO = addNewFieldFromReqOut(getLogBO, rowMap);
                    getLogBO.setRespondMessage(ObjectUtils.isEmpty(rowMap.get("respondMessage")) ? "null" : rowMap.get("respondMessage").toString());
                    getLogBO.setRespondTime(ObjectUtils.isEmpty(rowMap.get("respondTime")) ? "" : rowMap.get("respondTime").toString());
                    getLogBO.setRespondHeaderInfo(ObjectUtils.isEmpty(rowMap.get("respondHeaderInfo")) ? "" : rowMap.get("respondHeaderInfo").toString());
                    getLogBO.setSendMessage(ObjectUtils.isEmpty(rowMap.get("sendMessage")) ? "null" : rowMap.get("sendMessage").toString());
                    getLogBO.setSendHeaderInfo(ObjectUtils.isEmpty(rowMap.get("sendHeaderInfo")) ? "" : rowMap.get("sendHeaderInfo").toString());
                    getLogBO.setUrl(ObjectUtils.isEmpty(rowMap.get("url")) ? "" : rowMap.get("url").toString());
                    getLogBO.setRecieveMessage(ObjectUtils.isEmpty(rowMap.get("recieveMessage")) ? "null" : rowMap.get("recieveMessage").toString());
                    getLogBO.setRecieveHeaderInfo(ObjectUtils.isEmpty(rowMap.get("recieveHeaderInfo")) ? "" : rowMap.get("recieveHeaderInfo").toString());
                    getLogBO.setStageLogTimeStamp(buildStageLogTimeStamp(rowMap));
                    getLogBO.setErrorType(errorTypeValue);
                    if (StringUtils.isNotBlank(getLogBO.getJoinTime())&&StringUtils.isNotBlank(getLogBO.getRespondTime())) {
                        getLogBO.setTotalTime(timeDifference(getLogBO.getJoinTime(),getLogBO.getRespondTime()));

                    }
                    getLogBOList.add(getLogBO);
                }
            }
        }
        return new RspPage(queryDataReqBO.getPageSize(),queryDataReqBO.getPageNo(),getLogBOList,recordsTotal);

    }
    /**
     * Copies the error rows into a fresh RspPage with Object rows, keeping the request's paging
     * and the unfiltered total.
     */
    @Override
    public RspBO getErrorData(QueryDataReqBO queryDataReqBO) throws Exception{

        RspPage<GetLogBO> rspPage = getErrorTraceIdsWithParams(queryDataReqBO);
        List<Object> list = new ArrayList<>(rspPage.getRows());
        RspPage rowsPage = new RspPage(queryDataReqBO.getPageSize(),queryDataReqBO.getPageNo(),list,rspPage.getRecordsTotal());
        return RspBO.success(rowsPage);
    }

    /**
     * Gives the errorMsg of the first matching row, or an empty GetErrorMessageBO when nothing
     * matched or that row has no errorMsg.
     */
    @Override
    public RspBO queryExcept(QueryDataReqBO queryDataReqBO) throws Exception {
        GetErrorMessageBO getErrorMessageBO = new GetErrorMessageBO();
        RspPage rspPage = (RspPage) getReqOut(queryDataReqBO).getData();
        if (!ObjectUtils.isEmpty(rspPage.getRows())) {
            HashMap hashMap = (HashMap) rspPage.getRows().get(0);
            getErrorMessageBO.setResultMessage(ObjectUtils.isEmpty(hashMap.get("errorMsg")) ? "" : hashMap.get("errorMsg").toString());
            return RspBO.success(getErrorMessageBO);
        }
        return RspBO.success(getErrorMessageBO);
    }

    @Override
    public RspBO getLogData(QueryDataReqBO queryDataReqBO) throws Exception{
        RspPage<GetLogBO> rspPage = getAllTraceIdsWithParams(queryDataReqBO);
        List<Object> list = new ArrayList<>(rspPage.getRows());
        RspPage rowsPage = new RspPage(queryDataReqBO.getPageSize(),queryDataReqBO.getPageNo(),list,rspPage.getRecordsTotal());
        byte[] result;
        // Three shapes: gzip TRUE compresses the whole page; otherwise fullData FALSE gives the
        // page as UTF-8 JSON, and fullData TRUE or null gives only the row array.
        if (Boolean.TRUE.equals(queryDataReqBO.getGzip())) {
            result = GzipUtil.compress(JSON.toJSONString(rowsPage), "UTF-8");
        } else if(Boolean.FALSE.equals(queryDataReqBO.getFullData())){
            result = JSON.toJSONString(rowsPage).getBytes(StandardCharsets.UTF_8);
        }else{
            result = JSON.toJSONString(list).getBytes(StandardCharsets.UTF_8);
        }
        return RspBO.success(result);
    }

    /**
     * Builds a copy-ready summary of the first row of a global query: request time, headers,
     * address, request body and response body.
     */
    @Override
    public RspBO copyLogData(QueryDataReqBO queryDataReqBO) throws Exception{
        // Changes the caller's request object, so getReqOut goes straight to the global full-stack
        // index instead of the ability-specific one.
        queryDataReqBO.setGlobalQuery(Boolean.TRUE);
        RspBO rspBo = getLogData(queryDataReqBO);
        byte[] result = (byte[]) rspBo.getData();
        String logString = Boolean.TRUE.equals(queryDataReqBO.getGzip()) ? GzipUtil.uncompressToString(result) : new String(result, StandardCharsets.UTF_8);
        // Without gzip, fullData TRUE gives the bare row list instead of the page.
        Object logJson = JSON.parse(logString);
        // The bare array comes from getLogData's fullData branch; in every other case the rows sit
        // under "rows" in the page object.
        JSONArray getLogBOList = logJson instanceof JSONArray ? (JSONArray) logJson : ((JSONObject) logJson).getJSONArray("rows");
        JSONObject copyJson = new JSONObject();
        if(!CollectionUtils.isEmpty(getLogBOList)) {
            JSONObject getLogBo = getLogBOList.getJSONObject(0);
            String joinTime = getLogBo.getString("joinTime");
            if(!ObjectUtils.isEmpty(joinTime)){
                copyJson.put("请求时间", joinTime);
            }
            // Request details prefer the esb-details object inside recieveHeaderInfo (headers,
            // url, body). Without it, the logged send headers, url and send message are used.
            JSONObject recieveHeaderInfo = getLogBo.getJSONObject("recieveHeaderInfo");
            if(!ObjectUtils.isEmpty(recieveHeaderInfo) && !ObjectUtils.isEmpty(recieveHeaderInfo.getJSONObject("esb-details"))){
                JSONObject esbDetails = recieveHeaderInfo.getJSONObject("esb-details");
                copyJson.put("请求头", esbDetails.getString("headers"));
                copyJson.put("请求地址", esbDetails.getString("url"));
                copyJson.put("请求报文", esbDetails.getString("body"));
            }else{
                copyJson.put("请求头", getLogBo.getString("sendHeaderInfo"));
                copyJson.put("请求地址", getLogBo.getString("url"));
                copyJson.put("请求报文", getLogBo.getString("sendMessage"));
            }
            // The response body is the "xml" entry of recieveMessage when present, else its whole
            // JSON text. Without a recieveMessage object, a fixed no-response notice followed by
            // the respondMessage is used.
            JSONObject recieveMessage = getLogBo.getJSONObject("recieveMessage");
            if(!ObjectUtils.isEmpty(recieveMessage)) {
                copyJson.put("响应报文", recieveMessage.getOrDefault("xml", recieveMessage.toJSONString()));
            }else{
                copyJson.put("响应报文", "供应商无响应！能力平台返回->" + getLogBo.getJSONObject("respondMessage"));
            }
        }
        // Gzip requests get the summary as compressed bytes, all others get the JSONObject itself.
        if(Boolean.TRUE.equals(queryDataReqBO.getGzip())){
            byte[] copyJsonResult = GzipUtil.compress(JSON.toJSONString(copyJson), "UTF-8");
            return RspBO.success(copyJsonResult);
        }
        return RspBO.success(copyJson);
    }

    /**
     * Times a single trace from its first row using the top-level joinTime, sendTime, receiveTime
     * and respondTime fields, where getAvgTime reads the stage map instead.
     */
    @Override
    public RspBO calculatingTime(String traceId) throws Exception {
        CalculatTimeBO calculatTimeBO = new CalculatTimeBO();
        calculatTimeBO.setESB(traceId);
        QueryDataReqBO queryDataReqBO = new QueryDataReqBO();
        queryDataReqBO.setTraceId(traceId);
        RspPage rspPage = (RspPage) getReqOut(queryDataReqBO).getData();
        // No rows gives error 9999 with the empty page attached.
        if (rspPage.getRows().size() == 0) {
            return RspBO.error(new CodeMsg("9999", "不存在！"), rspPage);
        }
        HashMap hashMap = (HashMap) rspPage.getRows().get(0);
        calculatTimeBO.setJoinTime(ObjectUtils.isEmpty(hashMap.get("joinTime")) ? "" : hashMap.get("joinTime").toString());

        calculatTimeBO.setRespondTime(ObjectUtils.isEmpty(hashMap.get("respondTime")) ? "" : hashMap.get("respondTime").toString());
        calculatTimeBO.setSendTime(ObjectUtils.isEmpty(hashMap.get("sendTime")) ? "" : hashMap.get("sendTime").toString());
        calculatTimeBO.setReceiveTime(ObjectUtils.isEmpty(hashMap.get("receiveTime")) ? "" : hashMap.get("receiveTime").toString());
        // respondTime is the only required time; any other blank time leaves the durations that
        // use it null, because timeDifference returns null.
        if (StringUtils.isBlank(calculatTimeBO.getRespondTime())) {
            return RspBO.error(new CodeMsg("9999", "落地不成功！数据无效！"), rspPage);
        }
        // Example: joinTime 12:00:00.000, sendTime 12:00:00.200, receiveTime 12:00:00.700 and
        // respondTime 12:00:00.800 give a total of 800, req 200 and rsp 500 ms.
        calculatTimeBO.setTotalTime(timeDifference(calculatTimeBO.getJoinTime(), calculatTimeBO.getRespondTime()));
        calculatTimeBO.setReqTime(timeDifference(calculatTimeBO.getJoinTime(), calculatTimeBO.getSendTime()));
        calculatTimeBO.setRspTime(timeDifference(calculatTimeBO.getSendTime(), calculatTimeBO.getReceiveTime()));
        calculatTimeBO.setStatus("有效");
        return RspBO.success(calculatTimeBO);
    }

    /**
     * Times every row on one page, then averages per abilityEname over the rows that have all four
     * times.
     */
    @Override
    public RspBO calculatingTimeList(QueryDataReqBO queryDataReqBO) throws Exception {
        ArrayList<CalculatTimeBO> calculatTimeBOS = new ArrayList<CalculatTimeBO>();
        //tips: Map<能力标识，[[请求时间,返回时间]]
        Map<String, ArrayList<ArrayList<Long>>> averageTime = new HashMap<>();
        RspPage reqOutRsp = (RspPage) getReqOut(queryDataReqBO).getData();
        List<HashMap> reqOutHashMapList = reqOutRsp.getRows();
        // Counts rows with a missing time per abilityEname; each ability seen gets an entry
        // starting at 0.
        Map<String, Integer> invalidRecord = new HashMap<String, Integer>();
        for (HashMap map : reqOutHashMapList) {
            CalculatTimeBO calculatTimeBO = new CalculatTimeBO();
            calculatTimeBO.setESB((String) map.get("traceId"));
            calculatTimeBO.setAbilityName((String) map.get("abilityName"));
            calculatTimeBO.setAbilityEname((String) map.get("abilityEname"));
            // Empty values become null, which the validity check below reads as missing.
            calculatTimeBO.setJoinTime(ObjectUtils.isEmpty(map.get("joinTime")) ? null : (String) map.get("joinTime"));
            calculatTimeBO.setRespondTime(ObjectUtils.isEmpty(map.get("respondTime")) ? null : (String) map.get("respondTime"));
            calculatTimeBO.setSendTime(ObjectUtils.isEmpty(map.get("sendTime")) ? null : (String) map.get("sendTime"));
            calculatTimeBO.setReceiveTime(ObjectUtils.isEmpty(map.get("receiveTime")) ? null : (String) map.get("receiveTime"));
            invalidRecord.putIfAbsent(calculatTimeBO.getAbilityEname(), 0);
            if (calculatTimeBO.getJoinTime() == null || calculatTimeBO.getRespondTime() == null || calculatTimeBO.getReceiveTime() == null || calculatTimeBO.getSendTime() == null) {
                calculatTimeBO.setStatus("无效");
                //无效个数+1
                if (invalidRecord.containsKey(calculatTimeBO.getAbilityEname())) {
                    invalidRecord.put(calculatTimeBO.getAbilityEname(), invalidRecord.get(calculatTimeBO.getAbilityEname()) + 1);
                }

            } else {
                // Here reqTime runs from joinTime to respondTime and rspTime from sendTime to
                // receiveTime, while calculatingTime measures reqTime up to sendTime.
                calculatTimeBO.setReqTime(timeDifference(calculatTimeBO.getJoinTime(), calculatTimeBO.getRespondTime()));
                calculatTimeBO.setRspTime(timeDifference(calculatTimeBO.getSendTime(), calculatTimeBO.getReceiveTime()));
                calculatTimeBO.setStatus("有效");
                ArrayList old = null;
                //单次请求,返回时间
                ArrayList<Long> list = new ArrayList<Long>();
                // Both branches append the [reqTime, rspTime] pair to that ability's list,
                // creating the list the first time the ability appears.
                if (averageTime.containsKey(calculatTimeBO.getAbilityEname())) {
                    list.add(calculatTimeBO.getReqTime());
                    list.add(calculatTimeBO.getRspTime());
                    old = averageTime.get(calculatTimeBO.getAbilityEname());
                    old.add(list);
                    averageTime.put(calculatTimeBO.getAbilityEname(), old);

                } else {
                    list.add(calculatTimeBO.getReqTime());
                    list.add(calculatTimeBO.getRspTime());
                    old = new ArrayList<>();
                    old.add(list);
                    averageTime.put(calculatTimeBO.getAbilityEname(), old);
                }
            }
            calculatTimeBOS.add(calculatTimeBO);
        }
        ArrayList<Map> result = new ArrayList<>();
        // Only abilities with at least one valid row get a node; an ability with only invalid rows
        // is counted in invalidRecord but does not show up in the averages.
        for (Map.Entry<String, ArrayList<ArrayList<Long>>> entry : averageTime.entrySet()) {
            Long req = 0L;
            Long rsp = 0L;
            for (ArrayList<Long> list : entry.getValue()) {
                req += list.get(0);
                rsp += list.get(1);
            }
            Map<String, String> node = new HashMap<>();
            // Averages use long integer division, so fractions are dropped: req times 100 and 151
            // give 251 / 2 = 125. All values are returned as strings.
            node.put("reqTime", req / entry.getValue().size() + "");
            node.put("rspTime", rsp / entry.getValue().size() + "");
            node.put("effective", entry.getValue().size() + "");
            node.put("invalid", invalidRecord.get(entry.getKey()) + "");
            node.put("abilityEname", entry.getKey());
            result.add(node);
        }
        // The list holds only this page's rows, while recordsTotal is the full hit count of the
        // query.
        CaluclatTimeListBO caluclatTimeListBO = new CaluclatTimeListBO(queryDataReqBO.getPageSize(), queryDataReqBO.getPageNo(), calculatTimeBOS, reqOutRsp.getRecordsTotal());
        caluclatTimeListBO.setAvgTimeMap(result);
        return RspBO.success(caluclatTimeListBO);
    }

    @Override
    public RspBO queryCurl(QueryDataReqBO queryDataReqBO) {
        if (ObjectUtils.isEmpty(queryDataReqBO) || StringUtils.isBlank(queryDataReqBO.getTraceId())) {
            return RspBO.error("未指定traceId");
        }

        // 查询请求入参里的落地地址/报文
        QueryDataReqBO condition = new QueryDataReqBO();
        condition.setTraceId(queryDataReqBO.getTraceId());
        RspPage rspPage = (RspPage) getReqOut(condition).getData();
        if (ObjectUtils.isEmpty(rspPage) || CollectionUtils.isEmpty(rspPage.getRows())) {
            return RspBO.error("未查询到落地入参");
        }

        // The url is required; if it is missing or blank the method returns 未查询到落地地址 before any
        // header is read.
        Map firstRow = (Map) rspPage.getRows().get(0);
        String url = Objects.toString(firstRow.get("url"), "");
        if (StringUtils.isBlank(url)) {
            return RspBO.error("未查询到落地地址");
        }

        String sendHeaderInfo = Objects.toString(firstRow.get("sendHeaderInfo"), "");
        String sendMessage = Objects.toString(firstRow.get("sendMessage"), "");

        // Headers come from sendHeaderInfo read as a JSON object, with the Content-Type fallback
        // described in buildHeadersFromLog.
        Map<String, String> headers = buildHeadersFromLog(sendHeaderInfo);

        StringBuilder curl = new StringBuilder();
        // Each value is escaped and wrapped in single quotes, and every line but the last ends in
        // a backslash, so the output is one multi-line shell command with a --header line per
        // entry and the body after --data-raw.
        curl.append("curl --location --request POST '").append(escapeSingleQuotes(url)).append("' \\").append("\n");
        headers.forEach((k, v) -> curl.append("--header '")
                .append(escapeSingleQuotes(k))
                .append(": ")
                .append(escapeSingleQuotes(v))
                .append("' \\")
                .append("\n"));
        curl.append("--data-raw '")
                .append(escapeSingleQuotes(sendMessage))
                .append("'");

        return RspBO.success(curl.toString());
    }

    /**
     * Milliseconds from start to end; null when either side is null or blank, ParseException for
     * any other format. Example: 12:00:00.100 to 12:00:01.350 on the same day gives 1250, and an
     * end before the start gives a negative number.
     */
    private Long timeDifference(String start, String end) throws ParseException {
        if (start == null || start.trim().isEmpty() || end == null || end.trim().isEmpty()) {
            return null;
        }
        // A new formatter per call, so concurrent callers never share SimpleDateFormat state.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        Date d1 = df.parse(start);
        Date d2 = df.parse(end);
        return d2.getTime() - d1.getTime();
    }

    /**
     * 从 HashMap 中构建 stageLogTimeStamp JSONObject
     * 从 stageLogTimeStamp 对象中提取所有阶段的时间戳
     *
     * @param hashMap 包含 stageLogTimeStamp 的 HashMap
     * @return 包含所有阶段时间戳的 JSONObject
     */
    private JSONObject buildStageLogTimeStamp(HashMap<String, Object> hashMap) {
        JSONObject result = new JSONObject();
        if (hashMap == null) {
            return result;
        }

        Object stageLogTimeStampObj = hashMap.get("stageLogTimeStamp");
        // A missing or non-map stageLogTimeStamp gives an empty object; each stage value is copied
        // as text, with null becoming an empty string.
        if (stageLogTimeStampObj instanceof Map) {
            Map<String, Object> stageMap = (Map<String, Object>) stageLogTimeStampObj;
            // 遍历所有阶段，动态添加到 JSONObject
            for (Map.Entry<String, Object> entry : stageMap.entrySet()) {
                result.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue().toString());
            }
        }
        return result;
    }

    /**
     * Returns one ExceptionLogRspBo per abilityEname among documents that match the request
     * filters and have an errorType. An IOException gives the list as built so far, while other
     * exceptions pass up to the caller.
     */
    private List<ExceptionLogRspBo> executeExceptionLogAggregation(String indexName, QueryDataReqBO queryDataReqBO) {
        List<ExceptionLogRspBo> exceptionLogRspBoList = new LinkedList<>();
        try {
            // 构建请求
            SearchRequest searchRequest = new SearchRequest(indexName);

            // 构建请求体
            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
            searchSourceBuilder.size(0); // 不返回原始文档

            // This match-all is overwritten by the bool query set further down; only the last
            // query call is sent.
            searchSourceBuilder.query(QueryBuilders.matchAllQuery());
            BoolQueryBuilder boolQueryBuilder = this.buildBoolQuery(indexName, queryDataReqBO);

            // 只关注异常日志
            boolQueryBuilder.must(QueryBuilders.existsQuery("errorType"));

            // 设置聚合！！！
            TermsAggregationBuilder errorTypeGroup = AggregationBuilders.terms("errorTypeGroup")
                    .field("errorType.keyword");
            // The name and error-type groups use the terms default of 10 buckets; only the ability
            // group asks for every bucket.
            TermsAggregationBuilder abilityNameGroup = AggregationBuilders.terms("abilityNameGroup").field("abilityName.keyword");

            // 第一层聚合：按 abilityEname 分组
            TermsAggregationBuilder abilityEnameGroup = AggregationBuilders.terms("abilityEnameGroup")
                    .field("abilityEname.keyword")
                    .subAggregation(errorTypeGroup)
                    .subAggregation(abilityNameGroup)
                    .size(Integer.MAX_VALUE); //  重要！确保获取所有组

            // 第二层聚合：在每个能力下按 joinTime 分组（降序）
            TermsAggregationBuilder joinTimeGroup = AggregationBuilders.terms("joinTimeGroup")
                    .field("joinTime.keyword")
                    .order(BucketOrder.key(false)); // 降序，最新时间在前

            // 按 joinTime 升序只取一个桶，即最早时间
            TermsAggregationBuilder earliestJoinTimeGroup = AggregationBuilders.terms("earliestJoinTimeGroup")
                    .field("joinTime.keyword")
                    .order(BucketOrder.key(true))
                    .size(1);

            // 将 joinTime 聚合添加为 abilityEname 聚合的子聚合
            abilityEnameGroup.subAggregation(joinTimeGroup).subAggregation(earliestJoinTimeGroup);

            searchSourceBuilder.explain(false); // 不展示log解析
            searchSourceBuilder.query(boolQueryBuilder);
            searchSourceBuilder.aggregation(abilityEnameGroup);
            searchRequest.source(searchSourceBuilder);

            // 执行请求
            SearchResponse searchResponse = client.search(searchRequest, options);
            Aggregations aggregations = searchResponse.getAggregations();
            if(aggregations == null){
                return exceptionLogRspBoList;
            }
            //第一层聚合（abilityEnameGroup）
            Terms aggrAbilityException = aggregations.get("abilityEnameGroup");
            if(aggrAbilityException == null){
                return exceptionLogRspBoList;
            }
            List<? extends Terms.Bucket> buckets = aggrAbilityException.getBuckets();
            // Buckets arrive in the terms default order, most documents first; that order is kept
            // unless a sort type is given.
            for (Terms.Bucket bucket : buckets) {
                // 获取子聚合（abilityNameGroup）
                Terms rspAbilityNameGroup = bucket.getAggregations().get("abilityNameGroup");
                List<? extends Terms.Bucket> abilityNameBuckets = rspAbilityNameGroup.getBuckets();
                // An ability with no abilityName keyword is left out of the result.
                if(abilityNameBuckets == null || abilityNameBuckets.isEmpty()) {
                    continue;
                }

                Terms rspErrorTypeGroup = bucket.getAggregations().get("errorTypeGroup");
                List<? extends Terms.Bucket> errorTypeBuckets = rspErrorTypeGroup.getBuckets();
                long programErrorNum = 0, landingReturnNum = 0;

                // Only the two named error types are counted; documents with any other errorType
                // fall in the ability bucket but add to neither count.
                for (Terms.Bucket errorTypeBucket : errorTypeBuckets) {
                    // 获取程序报错错误
                    if(errorTypeBucket.getKey().equals("程序报错")){
                        programErrorNum = errorTypeBucket.getDocCount();
                    }
                    // 获取程序异常返回
                    if(errorTypeBucket.getKey().equals("异常返回")){
                        landingReturnNum = errorTypeBucket.getDocCount();
                    }
                }

                Terms rspJoinTimeGroup = bucket.getAggregations().get("joinTimeGroup");
                List<? extends Terms.Bucket> joinTimeBuckets = rspJoinTimeGroup.getBuckets();
                Terms rspEarliestJoinTimeGroup = bucket.getAggregations().get("earliestJoinTimeGroup");
                if (joinTimeBuckets != null && !joinTimeBuckets.isEmpty()) {
                    // abilityName is the most frequent name in the bucket, and the earliest and
                    // latest times are the single keys of the ascending and descending joinTime
                    // groups.
                    exceptionLogRspBoList.add(
                            ExceptionLogRspBo.builder()
                                    .abilityEname(bucket.getKey().toString())
                                    .abilityName(abilityNameBuckets.get(0).getKey().toString())
                                    .programErrorNum(programErrorNum)
                                    .landingReturnNum(landingReturnNum)
                                    .earliestTime(rspEarliestJoinTimeGroup.getBuckets().get(0).getKey().toString()) // 升序第一个即最早
                                    .latestTime(joinTimeBuckets.get(0).getKey().toString()) // 第一个即最新
                                    .build());
                }
            }
        } catch (IOException e) {
            log.error("异常日志聚合查询失败: {}", e.getMessage(), e);
        }
        return exceptionLogRspBoList;
    }

    @Override
    public RspBO getExceptionLogData(QueryDataReqBO queryDataReqBO) {
        try {
            String abilityKey = queryDataReqBO.getAbilityEname();
            boolean isInSpecificIndex = false;
            
            // 检查是否为特定索引中的能力
            if (StringUtils.isNotBlank(abilityKey) && indexMappingConfig != null) {
                isInSpecificIndex = indexMappingConfig.isAbilityInSpecificIndex(abilityKey);
            }
            
            List<ExceptionLogRspBo> exceptionLogRspBoList = new LinkedList<>();
            
            if (isInSpecificIndex) {
                // 第一步：在能力特定的全栈索引中查询
                String specificIndexName = getIndexNameByAbility(abilityKey, "fullStack");
                exceptionLogRspBoList = executeExceptionLogAggregation(specificIndexName, queryDataReqBO);
                
                // 第二步：特定索引中无数据，在全局索引中补偿查询
                if (exceptionLogRspBoList == null || exceptionLogRspBoList.isEmpty()) {
                    String globalIndexName = getGlobalIndexName("fullStack");
                    exceptionLogRspBoList = executeExceptionLogAggregation(globalIndexName, queryDataReqBO);
                }
            } else {
                // 能力不在特定索引中，直接在全局索引中查询
                String globalIndexName = getGlobalIndexName("fullStack");
                exceptionLogRspBoList = executeExceptionLogAggregation(globalIndexName, queryDataReqBO);
            }
            // 时间降序 puts the newest latestTime first and 次数降序 the largest programErrorNum +
            // landingReturnNum first; any other value keeps the aggregation order.
            if (queryDataReqBO.getErrorSortType().equals("时间降序")) {
                // 按最新报错时间降序
                exceptionLogRspBoList = exceptionLogRspBoList.stream()
                        .sorted(new Comparator<ExceptionLogRspBo>() {
                            // @SneakyThrows lets the checked exception from date parsing leave
                            // compare; it then ends the stream and reaches the catch of this
                            // method.
                            @SneakyThrows
                            @Override
                            public int compare(ExceptionLogRspBo o1, ExceptionLogRspBo o2) {
                                Date d1 = DateUtil.getStringToLocalDate(o1.getLatestTime());
                                Date d2 = DateUtil.getStringToLocalDate(o2.getLatestTime());
                                return d1.compareTo(d2);
                            }
                        }.reversed()).collect(Collectors.toList());
            } else if (queryDataReqBO.getErrorSortType().equals("次数降序")) {
                // 按报错总次数降序
                exceptionLogRspBoList = exceptionLogRspBoList.stream()
                        .sorted(new Comparator<ExceptionLogRspBo>() {
                            @Override
                            public int compare(ExceptionLogRspBo o1, ExceptionLogRspBo o2) {
                                // Example: 3 program errors plus 2 abnormal returns rank as 5,
                                // ahead of an entry with 4.
                                Long num1 = o1.getProgramErrorNum() + o1.getLandingReturnNum();
                                Long num2 = o2.getProgramErrorNum() + o2.getLandingReturnNum();
                                return num1.compareTo(num2);
                            }
                        }.reversed()).collect(Collectors.toList());
            }
            //手动分页
            int start = (queryDataReqBO.getPageNo() - 1) * queryDataReqBO.getPageSize();
            int end = Math.min(queryDataReqBO.getPageNo() * queryDataReqBO.getPageSize(), exceptionLogRspBoList.size());
            //如果切换到一个更大的pageSize，有可能在切更大的pageSize时，start比end大，要重新算，且不超过end
            start = start > end ? Math.min((queryDataReqBO.getPageNo() - 2) * queryDataReqBO.getPageSize(), end) : start;
            // Examples with 25 entries and pageSize 10: page 2 gives 10..20 and page 3 gives
            // 20..25. Page 4 starts at 30, past the end of 25, and is reset to min(20, 25), so it
            // shows 20..25; page 5 becomes min(30, 25) = 25 and is empty. The total is always the
            // full list size.
            List<ExceptionLogRspBo> logRspBoList = exceptionLogRspBoList.subList(start, end);
            RspPage rspPage = new RspPage(queryDataReqBO.getPageSize(), queryDataReqBO.getPageNo(), logRspBoList, (long) exceptionLogRspBoList.size());
            return RspBO.success(rspPage);
        } catch (Exception e) {
            return RspBO.error(e.getMessage());
        }
    }

    /**
     * 按时间字段（@timestamp）降序排序，最新时间的数据排在最前面
     *
     * @param data 原始数据列表
     * @return 降序排序后的列表
     */
    private List<Map<String, Object>> sortDataByTimeDesc(List<Map<String, Object>> data) {
        if (CollectionUtils.isEmpty(data)) {
            return new ArrayList<>();
        }

        // Every comparison reads and parses both @timestamp values, so a bad value logs a warning
        // each time it is compared. Rows that fail to parse sort after all parsed ones.
        return data.stream().sorted((map1, map2) -> {
                    String timeStr1 = Optional.ofNullable(map1.get("@timestamp")).map(Object::toString).orElse("");
                    String timeStr2 = Optional.ofNullable(map2.get("@timestamp")).map(Object::toString).orElse("");

                    Date date1 = parseDate(timeStr1);
                    Date date2 = parseDate(timeStr2);

                    // 解析失败的放到最后
                    if (date1 == null && date2 == null) return 0;
                    if (date1 == null) return 1;
                    if (date2 == null) return -1;

                    // 降序：date2 在前，date1 在后（最新时间优先）
                    return date2.compareTo(date1);
                })
                .collect(Collectors.toList());
    }

    /**
     * 解析时间字符串为Date对象
     *
     * @param timeStr 时间字符串（格式：yyyy-MM-dd'T'HH:mm:ss.SSS'Z'）
     * @return 解析后的Date对象（解析失败返回null）
     */
    private Date parseDate(String timeStr) {
        if (StringUtils.isBlank(timeStr)) {
            return null;
        }
        try {
            // The 'Z' is quoted in the pattern, so it is matched as a literal letter and not read
            // as a time zone.
            return DateUtils.parseDate(timeStr, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        } catch (ParseException e) {
            log.warn("时间字段解析失败：{}，格式不匹配", timeStr);
            return null;
        }
    }

    @Override
    public RspBO getLogDataForAnalysis(QueryDataReqBO queryDataReqBO) throws Exception {
        // 复用 getReqOut 获取分页数据
        RspBO rspBO = getReqOut(queryDataReqBO);
        // A failed or empty query yields an empty byte array rather than an error.
        if (rspBO == null || rspBO.getData() == null) {
            return RspBO.success(new byte[0]);
        }
        RspPage rspPage = (RspPage) rspBO.getData();
        if (ObjectUtils.isEmpty(rspPage.getRows())) {
            return RspBO.success(new byte[0]);
        }

        // 封装为 List<GetLogBO>
        List<GetLogBO> getLogBOList = new ArrayList<>();
        for (Object row : rspPage.getRows()) {
            HashMap<String, Object> hashMap = (HashMap<String, Object>) row;

            GetLogBO getLogBO = new GetLogBO();
            // 设置需要的字段
            getLogBO.setAbilityEname(getMapValueAsString(hashMap, "abilityEname"));
            getLogBO.setProviderAppName(getMapValueAsString(hashMap, "providerAppName"));
            getLogBO.setTraceId(getMapValueAsString(hashMap, "traceId"));
            getLogBO.setHsn(getMapValueAsString(hashMap, "hsn"));
            getLogBO.setBusinessCenterCode(getMapValueAsString(hashMap, "businessCenterCode"));
            getLogBO.setRespondMessage(getMapValueAsString(hashMap, "respondMessage"));
            getLogBO.setSendMessage(getMapValueAsString(hashMap, "sendMessage"));
            getLogBO.setRecieveMessage(getMapValueAsString(hashMap, "recieveMessage"));

            // 解析成JSONObject（保持原有JSON格式）
            JSONObject stageLogTimeStamp = this.buildStageLogTimeStamp(hashMap);
            getLogBO.setStageLogTimeStamp(stageLogTimeStamp);

            getLogBO.setJoinTime(getMapValueAsString(hashMap, "joinTime"));
            getLogBO.setRespondTime(getMapValueAsString(hashMap, "respondTime"));

            // 优先使用 allTime，如果没有或为空，则使用 invocationTime
            Long totalTime = 0L;
            // allTime wins when it parses to a non-zero number, otherwise invocationTime is tried.
            // Example: allTime "abc" logs a warning and invocationTime "350" gives 350; with both
            // missing the total stays 0.
            String allTimeStr = stageLogTimeStamp.getString("allTime");
            if (StringUtils.isNotBlank(allTimeStr)) {
                try {
                    totalTime = Long.parseLong(allTimeStr);
                } catch (NumberFormatException e) {
                    log.warn("解析 allTime 失败：{}", allTimeStr);
                }
            }
            if (totalTime == 0L) {
                String invocationTimeStr = stageLogTimeStamp.getString("invocationTime");
                if (StringUtils.isNotBlank(invocationTimeStr)) {
                    try {
                        totalTime = Long.parseLong(invocationTimeStr);
                    } catch (NumberFormatException e) {
                        log.warn("解析 invocationTime 失败：{}", invocationTimeStr);
                    }
                }
            }
            getLogBO.setTotalTime(totalTime);

            // 设置通信结果
            Object errorTypeObj = hashMap.get("errorType");
            // Only a null errorType counts as success here, so an empty string is kept as the
            // error type, while the other mappers treat empty as success too.
            if (errorTypeObj != null) {
                getLogBO.setErrorType(errorTypeObj.toString());
            } else {
                getLogBO.setErrorType("调用成功");
            }

            getLogBOList.add(getLogBO);
        }

        // 支持 gzip
        byte[] result;
        if (Boolean.TRUE.equals(queryDataReqBO.getGzip())) {
            result = GzipUtil.compress(JSON.toJSONString(getLogBOList), "UTF-8");
        } else {
            result = JSON.toJSONString(getLogBOList).getBytes(StandardCharsets.UTF_8);
        }

        return RspBO.success(result);
    }

    /**
     * 安全地从 Map 中获取 String 值
     */
    private String getMapValueAsString(HashMap<String, Object> map, String key) {
        // null gives an empty string, any other value its toString.
        Object value = map.get(key);
        if (value == null) {
            return "";
        }
        return value.toString();
    }

    /**
     * Reads the text as a JSON object into an ordered map with every value as a string (null
     * becomes empty). Blank or unparseable input, or an empty object, gives the single header
     * Content-Type: application/json.
     */
    private Map<String, String> buildHeadersFromLog(String headerJson) {
        Map<String, String> headers = new LinkedHashMap<>();
        if (StringUtils.isNotBlank(headerJson)) {
            try {
                Map<String, Object> parsed = JSONObject.parseObject(headerJson, new TypeReference<LinkedHashMap<String, Object>>() {});
                parsed.forEach((k, v) -> headers.put(k, Objects.toString(v, "")));
            } catch (Exception e) {
                log.warn("解析sendHeaderInfo失败，使用默认Header：{}", e.getMessage());
            }
        }
        if (headers.isEmpty()) {
            headers.put("Content-Type", "application/json");
        }
        return headers;
    }

    // 用于 shell 单引号字符串：' 需写成 '\''
    private String escapeSingleQuotes(String raw) {
        // Each ' becomes '\'' (close the quote, escaped quote, reopen), so a'b inside single
        // quotes becomes 'a'\''b'; null gives an empty string.
        return raw == null ? "" : raw.replace("'", "'\\''");
    }
    
}
