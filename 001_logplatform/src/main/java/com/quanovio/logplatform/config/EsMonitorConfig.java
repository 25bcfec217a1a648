/*
 * Archives old or oversized Elasticsearch log indices into OSS and prunes old archive folders
 * there, recording each run as a row through EsArchiveFileMapper. Two scheduled jobs pick indices,
 * either by count per name pattern or by total pattern size. archiveIndex then scrolls each chosen
 * index, storeToFile groups its hits by abilityEname and uploads them as JSON, and the index is
 * deleted once every batch has uploaded. After an archive, checkFileWithWeek keeps only the newest
 * fileMaxWeek archive folders per ability and pattern. Rows use status 2 for running, 0 for
 * success and 1 for failure, and checkRunning refuses to start while any status-2 row exists.
 */
package com.quanovio.logplatform.config;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quanovio.logplatform.mapper.EsArchiveFileMapper;
import com.quanovio.logplatform.model.po.EsArchiveFilePo;
import com.quanovio.logplatform.service.LogTransactionService;
import com.quanovio.logplatform.util.OssUtils;
import com.quanovio.plugin.base.exception.ZTBusinessException;
import com.quanovio.plugin.file.oss.OssConfig;
import com.quanovio.portalcommon.util.UUIDUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.http.util.EntityUtils;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.settings.put.UpdateSettingsRequest;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.ClearScrollResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.core.CountRequest;
import org.elasticsearch.client.core.CountResponse;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.Scroll;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.util.ObjectUtils;

/**
 * Beans here, including both scheduled jobs, exist only when log.platform.es.monitor.archive is
 * set to "true".
 */
@ConditionalOnProperty(prefix = "log.platform.es.monitor", name = "archive", havingValue = "true")
@Configuration
public class EsMonitorConfig {
    private static final Logger log = LoggerFactory.getLogger(EsMonitorConfig.class);
    @Resource
    OssConfig ossConfig;
    @Autowired
    private RestHighLevelClient client;
    @Autowired
    private AbilityLogElasticSearchConfig abilityLogElasticSearchConfig;
    @Autowired
    LogTransactionService logTransactionService;
    @Resource
    private EsArchiveFileMapper esArchiveFileMapper;
    /**
     * Index name patterns, one per log type, filled from AbilityLogElasticSearchConfig by
     * indexNameInit. checkFileWithWeek cuts the last character off each entry and appends "*"
     * again in its finally block, so anything reading the array during that call sees the trimmed
     * form.
     */
    public String[] indexName;
    /**
     * Number of newest indices per pattern that the count-based scan keeps in Elasticsearch; with
     * 7 matches and the default 5, the 2 lexicographically smallest names are archived.
     */
    @Value("${log.platform.es.esMaxWeek:5}")
    public int esMaxWeek;
    /**
     * Size threshold in GiB for a whole pattern; the default 3 gives 3 * 1024^3 = 3221225472
     * bytes.
     */
    @Value("${log.platform.es.indexSize:3}")
    public double indexSize;
    /**
     * Number of newest archive folders per ability and pattern that checkFileWithWeek keeps in
     * OSS.
     */
    @Value("${log.platform.es.fileMaxWeek:10}")
    public int fileMaxWeek;
    /**
     * Hits per scroll batch, so each storeToFile call receives at most this many rows.
     */
    @Value("${log.platform.es.pageSize:5000}")
    public int pageSize;

    /**
     * Top OSS folder; archives are laid out as
     * ability/abilityEname/indexName-archiveId/firstTraceIdTolastTraceId.json.
     */
    public static final String ROOT_PREFIX = "ability/";

    /**
     * Fills indexName only when it is null or empty, so repeated calls keep the array and any
     * in-place edits. The order here fixes the order of every per-pattern loop.
     */
    public void indexNameInit() {
        if (ObjectUtils.isEmpty(indexName)) {
            indexName = new String[]{
                    abilityLogElasticSearchConfig.getReqInIndexName()
                    , abilityLogElasticSearchConfig.getRspInIndexName()
                    , abilityLogElasticSearchConfig.getReqOutIndexName()
                    , abilityLogElasticSearchConfig.getRspOutIndexName()
                    , abilityLogElasticSearchConfig.getExceptionIndexName()
            };
        }
    }

    /**
     * Daily job (default 01:00) that archives by index count, then prunes OSS only if some index
     * was archived; the returned text is the outcome message. The record built here is not stored
     * yet; archiveIndex inserts it.
     */
    @Scheduled(cron = "${log.platform.es.checkWeekCorn:0 0 1 * * ?}")
    public String checkEsWeek() {
        // 创建操作流水
        EsArchiveFilePo esArchiveFilePo = getEsArchiveFilePo("进行索引周数扫描进行归档，正在执行获取索引操作中。");
        // Throws before any Elasticsearch call if another run still has a status-2 row, so a
        // refused run leaves no row; it also initialises indexName, which the scan needs.
        checkRunning();
        boolean canScanFile = checkIndexWithWeek(esArchiveFilePo);
        if (canScanFile) {
            // archiveIndex has already updated this record to status 0, so the checkRunning inside
            // checkFileWithWeek does not count it as running, and its non-null traceId selects the
            // automatic branch there.
            checkFileWithWeek(esArchiveFilePo);
            return "执行归档成功";
        } else {
            return "无es索引归档，无需执行文件扫描操作";
        }
    }

    /**
     * Daily job (default 05:00) that archives at most one index per pattern whose total store size
     * exceeds indexSize, followed by the same OSS pruning as checkEsWeek.
     */
    @Scheduled(cron = "${log.platform.es.checkSizeCorn:0 0 5 * * ?}")
    public String checkEsSize() {
        // 创建操作流水
        EsArchiveFilePo esArchiveFilePo = getEsArchiveFilePo("进行索引大小扫描进行归档，正在执行获取索引操作中。");
        checkRunning();
        boolean canScanFile = checkIndexWithSize(esArchiveFilePo);
        if (canScanFile) {
            checkFileWithWeek(esArchiveFilePo);
            return "执行归档成功";
        } else {
            return "无需执行归档操作";
        }
    }

    /**
     * Status 2 marks a run in progress; archiveIndex inserts the row with that status and sets 0
     * or 1 at the end, so a run that stops without reaching either end leaves a status-2 row that
     * blocks both jobs until it is changed.
     */
    public void checkRunning() {
        // 初始化绑定es的索引名
        indexNameInit();
        EsArchiveFilePo esArchiveFilePo = new EsArchiveFilePo();
        esArchiveFilePo.setStatus(2);
        List<EsArchiveFilePo> esArchiveFilePos = esArchiveFileMapper.queryByCond(esArchiveFilePo);
        if (Boolean.FALSE.equals(esArchiveFilePos.isEmpty())) {
            //  不允许同时执行多次归档
            List<String> runningList = esArchiveFilePos.stream()
                    .map(e -> "执行流水号:" + e.getTraceId() + "。创建时间:" + e.getCreateTime() + "。归档原因:" + e.getCreateDescription())
                    .collect(Collectors.toList());
            log.error("在执行周数归档时，发现有正在执行归档的数据{}", runningList);
            throw new ZTBusinessException("在执行周数归档时，发现有正在执行归档的数据:" + runningList);
        }
    }

    /**
     * Fills indexMap with one entry per pattern, keyed by the pattern itself. The _cat/indices
     * call with h=i returns only the index name column, one name per line, so splitting the
     * trimmed body on newlines yields the matching names. IOException from the low-level client
     * propagates to the caller.
     */
    public void getIndexNameListWithPrefix(Map<String, List<String>> indexMap) throws IOException {
        // 按索引名前缀获取对应的索引列表
        for (String s : indexName) {
            Request request = new Request("GET", "/_cat/indices/" + s + "?h=i");
            String indicesListStr = EntityUtils.toString(client.getLowLevelClient().performRequest(request).getEntity());
            List<String> indicesList = Arrays.stream(indicesListStr.trim().split("\\n")).collect(Collectors.toList());
            indexMap.put(s, indicesList);
        }
    }

    /**
     * Builds, without storing, a status-2 record with a fresh UUID traceId; that traceId also
     * becomes the archiveId in OSS folder names.
     */
    public EsArchiveFilePo getEsArchiveFilePo(String createDescription) {
        EsArchiveFilePo esArchiveFilePo = new EsArchiveFilePo();
        String traceId = UUIDUtil.generateUuid();
        esArchiveFilePo.setTraceId(traceId);
        esArchiveFilePo.setCreateTime(new Date());
        esArchiveFilePo.setCreateDescription(createDescription);
        esArchiveFilePo.setStatus(2);
        return esArchiveFilePo;
    }

    /**
     * Used when listing or measuring indices fails, before archiveIndex has inserted the record,
     * so it inserts a status-1 row rather than updating one. It always ends by throwing, so
     * callers never continue past it.
     */
    public void doGetEsIndexListError(EsArchiveFilePo esArchiveFilePo, Throwable e) {
        esArchiveFilePo.setStatus(1);
        esArchiveFilePo.setOverTime(new Date());
        esArchiveFilePo.setOverDescription("在执行es索引获取时失败，原因：" + e.getMessage());
        esArchiveFileMapper.insert(esArchiveFilePo);
        log.error("在执行es索引获取时失败", e);
        throw new ZTBusinessException("在执行es索引获取时失败：" + e);
    }

    /**
     * For each pattern, selects every index beyond the newest esMaxWeek in sorted name order and
     * hands them all to archiveIndex; returns whether anything was archived.
     */
    public boolean checkIndexWithWeek(EsArchiveFilePo esArchiveFilePo) {
        Map<String, List<String>> indexMap = new HashMap<>();
        try {
            getIndexNameListWithPrefix(indexMap);
        } catch (Exception e) {
            doGetEsIndexListError(esArchiveFilePo, e);
        }
        List<String> archiveIndexNameList = new ArrayList<>();
        for (String s : indexName) {
            List<String> indexNameList = indexMap.get(s);
            // Worked: 7 matching indices and esMaxWeek 5 give indexCount 2; after the ascending
            // sort, clearing positions 2 to 6 leaves the two smallest names to archive. With 5 or
            // fewer matches, nothing is chosen for that pattern.
            int indexCount = indexNameList.size() - esMaxWeek;
            if (indexCount > 0) {
                Collections.sort(indexNameList);
                indexNameList.subList(indexCount, indexNameList.size()).clear();
                archiveIndexNameList.addAll(indexNameList);
            }
        }
        return archiveIndex(archiveIndexNameList, esArchiveFilePo.getTraceId(), esArchiveFilePo);
    }

    /**
     * Measures each pattern as a whole through its _stats total and, when it is over the
     * threshold, archives only the smallest-named matching index, so one run frees at most one
     * index per pattern. Any failure inside this loop is recorded and rethrown by
     * doGetEsIndexListError.
     */
    public boolean checkIndexWithSize(EsArchiveFilePo esArchiveFilePo) {
        Map<String, List<String>> indexMap = new HashMap<>();
        try {
            getIndexNameListWithPrefix(indexMap);
        } catch (Exception e) {
            doGetEsIndexListError(esArchiveFilePo, e);
        }
        List<String> archiveIndexNameList = new ArrayList<>();
        try {
            for (String s : indexName) {
                List<String> indexNameList = indexMap.get(s);
                RestClient lowLevelClient = client.getLowLevelClient();
                Response response = lowLevelClient.performRequest(new Request("GET", "/" + s + "/_stats"));
                String responseBody = EntityUtils.toString(response.getEntity());
                JsonNode jsonNode = new ObjectMapper().readTree(responseBody);
                // _all.total.store.size_in_bytes sums every index the pattern matches; a missing
                // path reads as 0 through asLong and so never triggers archiving.
                long totalSize = jsonNode.path("_all").path("total").path("store").path("size_in_bytes").asLong();
                // 找出大小超出阈值的索引
                if (totalSize > indexSize * 1024 * 1024 * 1024) {
                    Collections.sort(indexNameList);
                    // Keeps just the first name after sorting; e.g. [log-03, log-01, log-02]
                    // becomes [log-01].
                    indexNameList.subList(1, indexNameList.size()).clear();
                    archiveIndexNameList.addAll(indexNameList);
                }
            }
        } catch (Exception e) {
            doGetEsIndexListError(esArchiveFilePo, e);
        }
        return archiveIndex(archiveIndexNameList, esArchiveFilePo.getTraceId(), esArchiveFilePo);
    }

    /**
     * Returns the acknowledgement flag; archiveIndex treats false as a failure and throws.
     */
    public boolean deleteEsIndex(String indexName) throws IOException {
        DeleteIndexRequest request = new DeleteIndexRequest(indexName);
        AcknowledgedResponse deleteIndexResponse = client.indices().delete(request, RequestOptions.DEFAULT);
        return deleteIndexResponse.isAcknowledged();
    }

    public long countIndex(String indexName) throws IOException {
        CountRequest countRequest = new CountRequest(new String[]{indexName});
        countRequest.query(QueryBuilders.matchAllQuery());
        CountResponse countResponse = client.count(countRequest, RequestOptions.DEFAULT);
        return countResponse.getCount();
    }

    /**
     * Raises index.max_result_window to the current document count plus 10000 for each index, e.g.
     * 120000 documents give 130000. Indices are handled one at a time, so an exception stops the
     * remaining ones.
     */
    public void setEsMaxResult(List<String> indexList) throws Exception {
        for (String indexName : indexList) {
            long count = countIndex(indexName);
            UpdateSettingsRequest request = new UpdateSettingsRequest(indexName);
            request.settings(Settings.builder()
                    .put("index.max_result_window", count + 10000L));
            client.indices().putSettings(request, RequestOptions.DEFAULT);
        }
        log.info("设置索引查询最大值成功！");
    }

    /**
     * Reads a whole index through a scroll, pageSize hits at a time, and uploads each batch via
     * storeToFile under the folder indexName-archiveId. Returns true only if every batch stored. A
     * failed batch does not stop the loop, but a failed scroll request throws with the batch
     * number. The scroll context is cleared after the loop ends.
     */
    public boolean pushIndexDataWithName(String indexName, String archiveId) throws IOException {
        boolean deleteFlag = Boolean.TRUE;
        // 初始化Scroll上下文
        final Scroll scroll = new Scroll(TimeValue.timeValueMinutes(1L));
        SearchRequest searchRequest = new SearchRequest(indexName);
        searchRequest.scroll(scroll);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(QueryBuilders.matchAllQuery());
        searchSourceBuilder.size(pageSize);
        searchRequest.source(searchSourceBuilder);
        SearchResponse searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);
        // Scroll ID用于获取下一批数据
        String scrollId = searchResponse.getScrollId();
        SearchHit[] searchHits = searchResponse.getHits().getHits();
        // 循环获取查询到的文档并存入文件，直到所有数据都被获取
        int queryCount = 1;
        // An empty batch marks the end of the index; an empty index skips the loop and returns
        // true, so archiveIndex deletes it.
        while (searchHits != null && searchHits.length > 0) {
            // 将当前批次的行数据存入文件中
            if (!storeToFile(searchHits, indexName + "-" + archiveId)) {
                deleteFlag = Boolean.FALSE;
            }
            // 通过Scroll上下文，请求下一批搜索结果
            SearchScrollRequest scrollRequest = new SearchScrollRequest(scrollId);
            scrollRequest.scroll(scroll);
            try {
                searchResponse = client.scroll(scrollRequest, RequestOptions.DEFAULT);
            } catch (Exception e) {
                log.error("es查询过程中异常", e);
                throw new ZTBusinessException("查询es过程中发生异常，索引名为：" + indexName + "; pageNo为：" +
                        queryCount + "pageSize为：" + pageSize + "。异常信息为：" + e);
            }
            scrollId = searchResponse.getScrollId();
            searchHits = searchResponse.getHits().getHits();
            queryCount += 1;
        }
        ClearScrollRequest clearScrollRequest = new ClearScrollRequest();
        clearScrollRequest.addScrollId(scrollId);
        ClearScrollResponse clearScrollResponse = client.clearScroll(clearScrollRequest, RequestOptions.DEFAULT);
        boolean succeeded = clearScrollResponse.isSucceeded();
        if (!succeeded) {
            log.info("清除" + indexName + "索引的Scroll失败");
        }
        return deleteFlag;
    }

    /**
     * Inserts the run record only when there is something to archive, so an empty selection leaves
     * no row and returns false. Each index is deleted only after all its batches uploaded; an
     * index with a failed batch stays in Elasticsearch while the run is still marked status 0. Any
     * exception sets status 1, updates the row and rethrows.
     */
    public boolean archiveIndex(List<String> archiveIndexNameList, String archiveId, EsArchiveFilePo esArchiveFilePo) {
        try {
            if (Boolean.FALSE.equals(archiveIndexNameList.isEmpty())) {
                esArchiveFilePo.setCreateDescription(esArchiveFilePo.getCreateDescription() + "获取索引完成，执行归档中，归档索引为：" + archiveIndexNameList);
                // Inserting the row with status 2 here is what makes a concurrent checkRunning
                // refuse to start.
                esArchiveFileMapper.insert(esArchiveFilePo);
                for (String indexName : archiveIndexNameList) {
                    boolean isAllArchive = pushIndexDataWithName(indexName, archiveId);
                    if (isAllArchive) {
                        boolean deleteIndex = deleteEsIndex(indexName);
                        if (Boolean.FALSE.equals(deleteIndex)) {
                            throw new ZTBusinessException("删除索引" + indexName + "失败");
                        }
                    }
                }
                esArchiveFilePo.setStatus(0);
                esArchiveFilePo.setOverTime(new Date());
                esArchiveFilePo.setOverDescription("执行归档成功");
                esArchiveFileMapper.update(esArchiveFilePo);
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        } catch (Exception e) {
            esArchiveFilePo.setStatus(1);
            esArchiveFilePo.setOverTime(new Date());
            esArchiveFilePo.setOverDescription("在执行归档过程中失败，原因：" + e.getMessage());
            esArchiveFileMapper.update(esArchiveFilePo);
            log.error("在执行归档过程中失败", e);
            throw new ZTBusinessException("在执行归档过程中失败: " + e);
        }
    }

    /**
     * Groups one batch by abilityEname and writes one JSON file per ability under
     * ability/abilityEname/threeDirName/. Returns false on any exception rather than throwing, so
     * pushIndexDataWithName can go on with later batches.
     */
    public boolean storeToFile(SearchHit[] searchHits, String threeDirName) {
        Map<String, List<Map<String, Object>>> abilityMap = new HashMap<>();
        try {
            for (SearchHit searchHit : searchHits) {
                Map<String, Object> row = searchHit.getSourceAsMap();
                // 跳过无traceId/abilityEname的异常行数据
                if (row.get("abilityEname") != null && row.get("traceId") != null) {
                    String abilityEname = row.get("abilityEname").toString();
                    List<Map<String, Object>> indexList;
                    if (abilityMap.containsKey(abilityEname)) {
                        indexList = abilityMap.get(abilityEname);
                    } else {
                        indexList = new ArrayList<>();
                    }
                    indexList.add(row);
                    abilityMap.put(abilityEname, indexList);
                } else {
                    log.warn("归档es过程中发现异常的行数据(可能abilityEname或者traceId为空)，对应信息集合为：{}", JSON.toJSONString(row));
                }
            }
            for (Map.Entry<String, List<Map<String, Object>>> entry : abilityMap.entrySet()) {
                List<Map<String, Object>> value = entry.getValue();
                // 按照traceId排序
                List<Map<String, Object>> sortedValue = value.stream()
                        .sorted(Comparator.comparing(m -> new BigInteger(((String) m.get("traceId")).substring(3))))
                        .collect(Collectors.toList());
                // The name spans the smallest to the largest traceId, e.g. ABC99ToABC105.json; a
                // group always holds at least one row, so get(0) exists.
                String fileName = sortedValue.get(0).get("traceId").toString() + "To" + sortedValue.get(sortedValue.size() - 1).get("traceId").toString() + ".json";
                String uploadFilePath = ROOT_PREFIX + entry.getKey() + "/" + threeDirName + "/";
                InputStream inputValue =
                        new ByteArrayInputStream(JSON.toJSONString(value).getBytes(StandardCharsets.UTF_8));
                OssUtils.uploadFileByInputStream(uploadFilePath, fileName, inputValue, ossConfig);
            }
        } catch (Exception e) {
            log.error("在归档索引过程中发生异常！", e);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Prunes OSS archive folders, keeping the newest fileMaxWeek per ability and index pattern. A
     * record without a traceId is a manual run: it gets its own traceId and is inserted only at
     * the end. A record from a scheduled job already has a row and is updated. Returns a summary
     * with the deleted count and folders.
     */
    public String checkFileWithWeek(EsArchiveFilePo esArchiveFilePo) {
        // Also initialises indexName, which the trimming below needs.
        checkRunning();
        String traceId = "";
        if (esArchiveFilePo.getTraceId() == null) {
            esArchiveFilePo.setStatus(2);
            esArchiveFilePo.setCreateTime(new Date());
            esArchiveFilePo.setCreateDescription("手动执行文件归档操作");
            // Kept in a local rather than on the record, because the null traceId is what the
            // later branches use to recognise a manual run.
            traceId = UUIDUtil.generateUuid();
        }
        List<String> deleteDirList = new ArrayList<>();
        int deleteCount = 0;
        List<String> filePathList = new ArrayList<>();
        try {
            // 去除索引名最后一位
            for (int i = 0; i < indexName.length; i++) {
                // Removes the last character of each pattern, e.g. a trailing "*", so the result
                // can be matched as a plain prefix of folder names.
                indexName[i] = indexName[i].substring(0, indexName[i].length() - 1);
            }
            // 文件结构：ability/abilityEname/索引名-归档流水号/起始traceIdTo终止traceId.json
            Map<String, Map<String, List<String>>> abilityIndexMap = new HashMap<>();
            List<String> abilityDirList = OssUtils.listObjects(ROOT_PREFIX, ossConfig);
            List<String> dirList = new ArrayList<>();
            for (String abilityDir : abilityDirList) {
                dirList.addAll(OssUtils.listObjects(abilityDir, ossConfig));
            }
            for (String dir : dirList) {
                // The split parts are the root, the ability name and the archive folder name
                // (indexName-archiveId).
                String[] abilityDir = dir.split("/");
                String abilityName = abilityDir[1];
                // abilityIndexMap未初始化，完成对abilityIndexMap的初始化
                if (abilityIndexMap.get(abilityName) == null) {
                    Map<String, List<String>> indexMap = new HashMap<>();
                    for (String indexNamePrefix : indexName) {
                        if (abilityDir[2].startsWith(indexNamePrefix)) {
                            List<String> indexNamePrefixList = new ArrayList<>();
                            indexNamePrefixList.add(abilityDir[0] + "/" + abilityDir[1] + "/" + abilityDir[2]);
                            indexMap.put(indexNamePrefix, indexNamePrefixList);
                        } else {
                            indexMap.put(indexNamePrefix, new ArrayList<>());
                        }
                    }
                    abilityIndexMap.put(abilityName, indexMap);
                } else {
                    Map<String, List<String>> indexMap = abilityIndexMap.get(abilityName);
                    for (String indexNamePrefix : indexName) {
                        if (abilityDir[2].startsWith(indexNamePrefix)) {
                            List<String> indexNamePrefixList;
                            if (indexMap.get(indexNamePrefix) == null) {
                                indexNamePrefixList = new ArrayList<>();
                            } else {
                                indexNamePrefixList = indexMap.get(indexNamePrefix);
                            }
                            indexNamePrefixList.add(abilityDir[0] + "/" + abilityDir[1] + "/" + abilityDir[2]);
                            indexMap.put(indexNamePrefix, indexNamePrefixList);
                        }
                    }
                }
            }
            // 根据fileMaxWeek计算应删除的文件夹
            for (Map.Entry<String, Map<String, List<String>>> abilityEntry : abilityIndexMap.entrySet()) {
                for (Map.Entry<String, List<String>> indexEntry : abilityEntry.getValue().entrySet()) {
                    List<String> indexNameList = indexEntry.getValue();
                    // Worked: 12 folders and fileMaxWeek 10 give indexCount 2, so the two smallest
                    // folder names after sorting (ordered by index name, then archiveId) are
                    // marked for deletion.
                    int indexCount = indexNameList.size() - fileMaxWeek;
                    if (indexCount > 0) {
                        Collections.sort(indexNameList);
                        indexNameList.subList(indexCount, indexNameList.size()).clear();
                        deleteDirList.addAll(indexNameList);
                    }
                }
            }
            // 删除应删除的文件夹下所有的文件，直至无数据则结束
            int tempCount;
            // Lists and deletes repeatedly until a pass deletes nothing, so files still present
            // after one pass are removed in the next; deleteCount sums all passes.
            do {
                filePathList = new ArrayList<>();
                for (String deleteIndexName : deleteDirList) {
                    List<String> filePaths = OssUtils.listFileObjects(deleteIndexName + "/", ossConfig);
                    filePathList.addAll(filePaths);
                }
                tempCount = OssUtils.deleteFiles(filePathList, ossConfig);
                deleteCount += tempCount;
            } while (tempCount != 0);
            // 存在删除数据才写表
            if (deleteCount != 0) {
                if (esArchiveFilePo.getTraceId() == null) {
                    esArchiveFilePo.setTraceId(traceId);
                    esArchiveFilePo.setStatus(0);
                    esArchiveFilePo.setOverDescription("手动执行OSS文件扫描操作完成，共删除文件" + deleteCount + "个，删除的目录有：" + deleteDirList);
                    esArchiveFilePo.setOverTime(new Date());
                    esArchiveFileMapper.insert(esArchiveFilePo);
                } else {
                    // Keeps the status set by archiveIndex and appends the pruning result to its
                    // description.
                    esArchiveFilePo.setOverDescription(esArchiveFilePo.getOverDescription() +
                            "\n存在自动执行OSS文件扫描操作。删除时间为：" + new Date() + "，共删除文件" + deleteCount + "个，删除的目录有:" + deleteDirList);
                    esArchiveFileMapper.update(esArchiveFilePo);
                }
            }
        } catch (Exception e) {
            // Mirrors the success branch: a manual run inserts a new status-1 row, and an
            // automatic one updates its existing row to status 1.
            if (esArchiveFilePo.getTraceId() == null) {
                esArchiveFilePo.setTraceId(traceId);
                esArchiveFilePo.setStatus(1);
                esArchiveFilePo.setOverDescription("手动执行OSS文件扫描操作异常，异常信息为：" + e);
                esArchiveFilePo.setOverTime(new Date());
                esArchiveFileMapper.insert(esArchiveFilePo);
            } else {
                esArchiveFilePo.setStatus(1);
                esArchiveFilePo.setOverDescription(esArchiveFilePo.getOverDescription() +
                        "\n存在自动执行OSS文件归档操作但发生异常。异常时间为: " + new Date() + "，异常信息为：" + e);
                esArchiveFileMapper.update(esArchiveFilePo);
            }
            throw new ZTBusinessException("执行OSS文件扫描异常，异常信息为：" + e);
        } finally {
            // 恢复索引名最后一位的通配符
            for (int i = 0; i < indexName.length; i++) {
                indexName[i] = indexName[i] + "*";
            }
        }
        return "执行OSS文件扫描后，共删除文件" + deleteCount + "个，删除的文件集合为：" + deleteDirList;
    }

}
