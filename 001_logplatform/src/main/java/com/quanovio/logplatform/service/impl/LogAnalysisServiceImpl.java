/*
 * Runs an on-demand analysis of today's ability call logs and reports its progress through the
 * cache. abilityAnalysis first gathers Elasticsearch index and disk text plus the ability list,
 * then either returns the stored progress snapshot or, after claiming a cache lock, hands a worker
 * to a thread pool and returns at once. The worker pages through each ability's logs and tallies
 * every record by provider app, ability and HSN into nested counters. After each ability it writes
 * the cumulative tally to the cache through saveProgressToRedis. The lock and progress keys share
 * the prefix from constantBaseVersion, and the worker's finally block releases the lock only if it
 * still holds this run's value.
 */
package com.quanovio.logplatform.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.quanovio.atp.base.constant.ConstantBaseVersion;
import com.quanovio.logplatform.model.req.LogAnalysisQueryReqBo;
import com.quanovio.logplatform.model.req.QueryDataReqBO;
import com.quanovio.logplatform.model.rsp.GetLogBO;
import com.quanovio.logplatform.service.LogAnalysisService;
import com.quanovio.logplatform.service.LogTransactionService;
import com.quanovio.plugin.cache.CacheClient;
import com.quanovio.plugin.common.util.BeanMapper;
import com.quanovio.portalcommon.api.AbilityAPI;
import com.quanovio.portalcommon.model.bo.RspBO;
import com.quanovio.portalcommon.util.DateUtil;
import com.quanovio.portalcommon.util.ExecutorProcessPool;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestHighLevelClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class LogAnalysisServiceImpl implements LogAnalysisService {
    private static final Logger log = LoggerFactory.getLogger(LogAnalysisServiceImpl.class);

    /**
     * Every joinTime passed to the timestamp helpers must match this pattern, or
     * LocalDateTime.parse throws. In the worker that exception is caught per record, so the record
     * is dropped after its requestCount was already incremented.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    // 格式化器
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern(DATE_FORMAT);

    // 日志分析锁定key（添加前缀）
    @Autowired
    private ConstantBaseVersion constantBaseVersion;
    /**
     * The lock is claimed with this run's random UUID as its value, so the finally block can tell
     * its own lock from one taken later. It expires after LOCK_EXPIRE_TIME seconds (2*60*60 =
     * 7200), which bounds how long a stalled run keeps new runs out.
     */
    private static final String LOG_ANALYSIS_LOCK_KEY = "log-analysis-lock";
    // 日志分析进度数据key（添加前缀），使用 Redis 存储
    private static final String LOG_ANALYSIS_PROGRESS_KEY = "log-analysis-progress";
    // 锁定过期时间（秒）
    private static final int LOCK_EXPIRE_TIME = 2 * 60 * 60;
    /**
     * Supplies each page of log records, as a byte array inside the RspBO data, for the worker
     * loop.
     */
    @Autowired
    private LogTransactionService logTransactionService;
    @Autowired
    private AbilityAPI abilityAPI;

    @Autowired
    private CacheClient cacheClient;

    /**
     * Used only through its low-level client, to send raw _cat requests whose plain-text answers
     * are passed on unchanged.
     */
    @Autowired
    private RestHighLevelClient client;
    /**
     * Steps 1 to 3 run on every call, so every response carries the ability list and both _cat
     * texts. Status is "select" when updateAnalysis is FALSE, "running" when the lock is held and
     * progress parses, and "start" when a worker was launched. A held lock with no readable
     * progress yields an error RspBO. A null updateAnalysis is not Boolean.FALSE, so it starts an
     * analysis.
     */
    @Override
    public RspBO<JSONObject> abilityAnalysis(LogAnalysisQueryReqBo logAnalysisQueryReqBo) {
        // 1. 查询 ES 索引信息（同步执行，快速返回）
        Request requestIndex = new Request(
                "GET",
                "/_cat/indices/ability*?v=true&s=index:desc&bytes=kb");
        // Stays empty if the request throws IOException, so the response is still built with empty
        // index text. The listing is sorted by index name descending, with sizes in kilobytes.
        String indicesListStr = "";
        try {
            indicesListStr = EntityUtils.toString(client.getLowLevelClient().performRequest(requestIndex).getEntity());
        } catch (IOException e) {
            log.error("索引获取异常：" + e.getMessage(), e);
        }

        // 2. 查询 ES 节点磁盘使用情况（同步执行，快速返回）
        Request requestNode = new Request(
                "GET",
                "/_cat/nodes?v&h=name,disk.total,disk.used,disk.avail,disk.used_percent");
        // Like the index text, this stays empty on IOException and does not stop the call.
        String nodeListStr = "";
        try {
            nodeListStr = EntityUtils.toString(client.getLowLevelClient().performRequest(requestNode).getEntity());
        } catch (IOException e) {
            log.error("ES集群节点磁盘使用指标获取异常：" + e.getMessage(), e);
        }

        // 3. 查询能力 ENAME 列表
        List<String> abilityListRsp = abilityAPI.getAbilityEnameList();


        // 4. 如果 updateAnalysis 为 false，直接查询并返回已有分析数据
        if (Boolean.FALSE.equals(logAnalysisQueryReqBo.getUpdateAnalysis())) {
            // 先返回基本信息
            JSONObject result = new JSONObject();
            result.put("abilityEnameList", abilityListRsp);
            result.put("esIndexInfo", indicesListStr);
            result.put("esNodeInfo", nodeListStr);
            result.put("status", "select");
            result.put("message", "查询已有日志分析数据");

            // 从 Redis 查询已有的分析数据进度
            Object progressData = cacheClient.get(constantBaseVersion.getATP() + LOG_ANALYSIS_PROGRESS_KEY);
            // A missing snapshot and one that fails to parse both fall through to the same success
            // result without a progress field.
            if (progressData != null) {
                try {
                    JSONObject progressInfo = JSON.parseObject(progressData.toString());
                    result.put("progress", progressInfo);
                    return RspBO.success(result);
                } catch (Exception e) {
                    log.error("解析查询已有日志分析数据失败", e);
                }
            }
            return RspBO.success(result);
        }

        // 5. 检查是否有其他日志分析任务正在运行
        // 6. 设置日志分析锁定：与检查在同一步完成，值为本次运行的标识
        String lockValue = UUID.randomUUID().toString();
        // setIfAbsent checks and claims the key in one call. The code reads a false result as
        // another run already holding the lock.
        boolean lockExists = !cacheClient.setIfAbsent(constantBaseVersion.getATP() + LOG_ANALYSIS_LOCK_KEY, lockValue, LOCK_EXPIRE_TIME);
        if (lockExists) {
            // 已有日志分析任务正在运行，返回当前进度
            log.warn("已有日志分析任务正在运行，返回当前进度");

            // 从 Redis 获取进度数据
            Object progressData = cacheClient.get(constantBaseVersion.getATP() + LOG_ANALYSIS_PROGRESS_KEY);
            // Unlike the select branch, a missing or unparseable snapshot here ends in an error
            // rather than a bare success.
            if (progressData != null) {
                try {
                    JSONObject progressInfo = JSON.parseObject(progressData.toString());
                    JSONObject result = new JSONObject();
                    result.put("abilityEnameList", abilityListRsp);
                    result.put("esIndexInfo", indicesListStr);
                    result.put("esNodeInfo", nodeListStr);
                    result.put("status", "running");
                    result.put("message", "已有日志分析任务正在运行");
                    result.put("progress", progressInfo);
                    return RspBO.success(result);
                } catch (Exception e) {
                    log.error("解析进度数据失败", e);
                }
            }

            // 如果无法获取进度数据，返回错误信息
            return RspBO.error("已有日志分析任务正在运行，但无法获取进度信息");
        }

        // 7. 异步处理日志分析
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Counts abilities that returned no logs at all. Every snapshot carries it as
                // noRequestCount.
                int noRequestCount = 0;
                try {
                    // 构造查询参数
                    QueryDataReqBO queryDataReqBO = new QueryDataReqBO();
                    // The query starts from the caller's request fields, then paging and output
                    // flags are overridden. gzip is set false because the page payload is decoded
                    // below as plain UTF-8 JSON.
                    BeanMapper.copy(logAnalysisQueryReqBo, queryDataReqBO);
                    int pageSize = 10000;
                    queryDataReqBO.setPageSize(pageSize);
                    queryDataReqBO.setGzip(false);
                    queryDataReqBO.setFullData(true);

                    // Map结构：服务名->能力名->HSN->统计JSON
                    Map<String, Map<String, Map<String, JSONObject>>> analysisMap = new HashMap<>();


                    // 初始化要分析的能力列表
                    List<String> targetAbilityList = new ArrayList<>();
                    // A blank abilityEname means every ability from the API list is analysed. If
                    // that list is null or empty, the loop runs zero times and no snapshot is
                    // written.
                    if (StringUtils.isBlank(logAnalysisQueryReqBo.getAbilityEname())) {
                        if (!CollectionUtils.isEmpty(abilityListRsp)) {
                            targetAbilityList = abilityListRsp;
                        }
                    } else {
                        targetAbilityList.add(logAnalysisQueryReqBo.getAbilityEname());
                    }

                    // 逐个处理每个能力
                    for (int i = 0; i < targetAbilityList.size(); i++) {
                        String currentAbilityEname = targetAbilityList.get(i);
                        queryDataReqBO.setAbilityEname(currentAbilityEname);

                        // currentIndex is 1-based for progress display. With 5 abilities, i = 1
                        // gives currentIndex 2 and remaining 3.
                        int currentIndex = i + 1;
                        int remaining = targetAbilityList.size() - currentIndex;

                        // 分页查询当前能力的所有日志
                        List<GetLogBO> allLogList = new ArrayList<>();
                        int pageNo = 1;
                        // Pages are fetched until a page is null, empty or shorter than pageSize.
                        // For 25000 logs, pages of 10000, 10000 and 5000 arrive and the third ends
                        // the loop. For exactly 20000 logs, a third, empty page ends it.
                        while (true) {
                            // 获取当前日期的零点
                            LocalDateTime now = LocalDateTime.now();
                            // The window starts at today's midnight and ends at the current time.
                            // Both are recomputed for every page, so the end moves forward from
                            // one page fetch to the next.
                            LocalDateTime midnight = now.withHour(0).withMinute(0).withSecond(0).withNano(0);
                            // 格式化为字符串
                            String timestamp = midnight.format(FORMATTER);

                            queryDataReqBO.setStarTime(timestamp);
                            queryDataReqBO.setEndTime(DateUtil.getCurrentDateTime());
                            queryDataReqBO.setPageNo(pageNo);

                            RspBO logFullData = logTransactionService.getLogDataForAnalysis(queryDataReqBO);
                            if (logFullData == null || logFullData.getData() == null) {
                                break;
                            }

                            // The data is cast to byte[] and parsed as a JSON array of GetLogBO. A
                            // parse failure escapes to the outer catch and ends the whole run.
                            List<GetLogBO> pageList = JSON.parseObject(
                                    new String((byte[]) logFullData.getData(), StandardCharsets.UTF_8),
                                    new TypeReference<List<GetLogBO>>() {
                                    });

                            if (CollectionUtils.isEmpty(pageList)) {
                                break;
                            }

                            allLogList.addAll(pageList);

                            // 如果当前页数据不足 pageSize，说明是最后一页，退出循环
                            if (pageList.size() < pageSize) {
                                break;
                            }

                            pageNo++;
                        }

                        // 如果没有日志数据，跳过该能力
                        if (CollectionUtils.isEmpty(allLogList)) {
                            log.info("能力 [{}] 无日志数据，跳过分析。进度: {}/{}，剩余: {}",
                                    currentAbilityEname, currentIndex, targetAbilityList.size(), remaining);
                            // Skipped abilities still write a snapshot, so currentIndex in the
                            // cache keeps pace with the loop.
                            noRequestCount++;
                            saveProgressToRedis(analysisMap, currentIndex, targetAbilityList.size(), noRequestCount);
                            continue;
                        }

                        // 按服务名字->能力名字->HSN分析数据
                        log.info("能力 [{}] 分析开始，共处理日志条数: {}", currentAbilityEname, allLogList.size());

                        Long errorAnalysisCount = 0L;
                        for (GetLogBO logBo : allLogList) {
                            try {
                                // A blank ability name in the record falls back to the ability
                                // being queried. A blank HSN below is grouped under "default".
                                String abilityName = StringUtils.isBlank(logBo.getAbilityEname()) ? currentAbilityEname : logBo.getAbilityEname();
                                if (!analysisMap.containsKey(logBo.getProviderAppName())) {
                                    analysisMap.put(logBo.getProviderAppName(), new HashMap<>());
                                }
                                if (!analysisMap.get(logBo.getProviderAppName()).containsKey(abilityName)) {
                                    analysisMap.get(logBo.getProviderAppName()).put(abilityName, new HashMap<>());
                                }
                                String hsn = StringUtils.isBlank(logBo.getHsn()) ? "default" : logBo.getHsn();
                                if (!analysisMap.get(logBo.getProviderAppName()).get(abilityName).containsKey(hsn)) {
                                    analysisMap.get(logBo.getProviderAppName()).get(abilityName).put(hsn, new JSONObject());
                                }
                                // 初始化公共字段
                                if (!analysisMap.get(logBo.getProviderAppName()).get(abilityName).get(hsn).containsKey("normalRequest")) {
                                    analysisMap.get(logBo.getProviderAppName()).get(abilityName).get(hsn).put("normalRequest", new JSONObject());
                                }
                                JSONObject oneOldAnalysis = analysisMap.get(logBo.getProviderAppName()).get(abilityName).get(hsn);
                                boolean isNormalRequest = Objects.equals(logBo.getErrorType(), "调用成功");
                                // requestCount is incremented for every record before
                                // classification. A failed record lands in at most one error
                                // category below. One whose errorType is neither success nor
                                // "异常返回", and whose send and receive messages are both present, is
                                // counted only here.
                                oneOldAnalysis.put("requestCount", oneOldAnalysis.containsKey("requestCount") ? (oneOldAnalysis.getInteger("requestCount") + 1) : 1);
                                // 正常请求
                                if (isNormalRequest) {
                                    JSONObject normalRequest = oneOldAnalysis.getJSONObject("normalRequest");
                                    normalRequest.put("normalCount", normalRequest.containsKey("normalCount") ? normalRequest.getInteger("normalCount") + 1 : 1);
                                    normalRequest.put("lastAppearanceTime", getLaterTimestampSafe(normalRequest.getString("lastAppearanceTime"), logBo.getJoinTime()));
                                    normalRequest.put("earliestAppearanceTime", getEarlierTimestampSafe(normalRequest.getString("earliestAppearanceTime"), logBo.getJoinTime()));
                                    if (!normalRequest.containsKey("timeDistribution")) {
                                        normalRequest.put("timeDistribution", new JSONObject());
                                    }
                                    // 时间分布
                                    String time = roundUpToHundred(logBo.getTotalTime());
                                    normalRequest.getJSONObject("timeDistribution").put(time, normalRequest.getJSONObject("timeDistribution").containsKey(time) ? (normalRequest.getJSONObject("timeDistribution").getInteger(time) + 1) : 1);
                                    // Success records skip all the error checks that follow.
                                    continue;
                                }
                                // 平台异常
                                if (!Objects.equals(logBo.getErrorType(), "异常返回") && (StringUtils.isBlank(logBo.getSendMessage()) || Objects.equals(logBo.getSendMessage(), "null"))) {
                                    updateErrorStatsWithTimeDistribution(oneOldAnalysis, "platformError", logBo.getJoinTime(), logBo.getTotalTime());
                                }
                                // 请求异常
                                if (!Objects.equals(logBo.getErrorType(), "异常返回") && !StringUtils.isBlank(logBo.getSendMessage()) && !Objects.equals(logBo.getSendMessage(), "null")
                                        && (StringUtils.isBlank(logBo.getRecieveMessage()) || Objects.equals(logBo.getRecieveMessage(), "null"))) {
                                    // A request error is counted as a timeout only when the
                                    // respond message contains "超时". Otherwise it is a generic
                                    // requestError.
                                    if (StringUtils.isNotBlank(logBo.getRespondMessage()) && logBo.getRespondMessage().contains("超时")) {
                                        updateErrorStatsWithTimeDistribution(oneOldAnalysis, "requestTimeoutError", logBo.getJoinTime(), logBo.getTotalTime());
                                    } else {
                                        updateErrorStatsWithTimeDistribution(oneOldAnalysis, "requestError", logBo.getJoinTime(), logBo.getTotalTime());
                                    }
                                }
                                // 请求异常返回
                                if (Objects.equals(logBo.getErrorType(), "异常返回")) {
                                    updateErrorStatsWithTimeDistribution(oneOldAnalysis, "requestFailureReturn", logBo.getJoinTime(), logBo.getTotalTime());
                                }
                            } catch (Exception e) {
                                // A failing record is logged and skipped, and the remaining
                                // records of this ability are still processed.
                                log.error(e.getMessage(), e);
                                log.info("能力 [{}] 分析异常条数，剩余: {}, 当前报文:{}", currentAbilityEname, errorAnalysisCount, logBo);
                            }
                        }

                        log.info("能力 [{}] 分析完成，进度: {}/{}，剩余: {}",
                                currentAbilityEname, currentIndex, targetAbilityList.size(), remaining);

                        // 将分析结果保存到 Redis
                        saveProgressToRedis(analysisMap, currentIndex, targetAbilityList.size(), noRequestCount);
                    }

                    // 构建最终返回结果
                    JSONArray resultArray = new JSONArray();
                    // Flattens analysisMap into the same providerAppName / abilities / suppliers
                    // array shape that saveProgressToRedis writes.
                    for (Map.Entry<String, Map<String, Map<String, JSONObject>>> appEntry : analysisMap.entrySet()) {
                        JSONObject appJson = new JSONObject();
                        appJson.put("providerAppName", appEntry.getKey());

                        JSONArray abilitiesArray = new JSONArray();
                        for (Map.Entry<String, Map<String, JSONObject>> abilityEntry : appEntry.getValue().entrySet()) {
                            JSONObject abilityJson = new JSONObject();
                            abilityJson.put("abilityEname", abilityEntry.getKey());

                            JSONArray suppliersArray = new JSONArray();
                            for (Map.Entry<String, JSONObject> supplierEntry : abilityEntry.getValue().entrySet()) {
                                JSONObject supplierJson = new JSONObject();
                                supplierJson.put("hsn", supplierEntry.getKey());
                                supplierJson.putAll(supplierEntry.getValue());
                                suppliersArray.add(supplierJson);
                            }
                            abilityJson.put("suppliers", suppliersArray);
                            abilitiesArray.add(abilityJson);
                        }
                        appJson.put("abilities", abilitiesArray);
                        resultArray.add(appJson);
                    }

                } catch (Exception e) {
                    // An exception outside the per-record catch, such as a failing page fetch or
                    // parse, ends the run here. The last snapshot written stays in the cache.
                    log.error(e.getMessage(), e);
                } finally {
                    // 释放日志分析锁定，仅当锁仍是本次运行设置的
                    if (lockValue.equals(cacheClient.get(constantBaseVersion.getATP() + LOG_ANALYSIS_LOCK_KEY))) {
                        // The lock is deleted only while it still holds this run's UUID. If it
                        // expired and another run claimed it, that run's lock is left alone.
                        cacheClient.delete(constantBaseVersion.getATP() + LOG_ANALYSIS_LOCK_KEY);
                    }
                }
            }
        };
        // The worker runs on a pool thread, and the method returns without waiting for it.
        ExecutorProcessPool.getInstance().executeByCustomThread(runnable);

        JSONObject result = new JSONObject();
        result.put("abilityEnameList", abilityListRsp);
        result.put("esIndexInfo", indicesListStr);
        result.put("esNodeInfo", nodeListStr);
        result.put("status", "start");
        result.put("message", "异步日志分析启动成功");

        // 尝试返回已有的分析数据（如果存在）
        Object progressData = cacheClient.get(constantBaseVersion.getATP() + LOG_ANALYSIS_PROGRESS_KEY);
        // The snapshot read here may still be from an earlier run, because the new worker may not
        // have saved yet.
        if (progressData != null) {
            try {
                JSONObject progressInfo = JSON.parseObject(progressData.toString());
                result.put("progress", progressInfo);
                return RspBO.success(result);
            } catch (Exception e) {
                log.error("解析进度数据失败", e);
            }
        }

        return RspBO.success(result);
    }

    /**
     * 将当前分析进度保存到 Redis
     */
    private void saveProgressToRedis(
            Map<String, Map<String, Map<String, JSONObject>>> analysisMap,
            int currentIndex,
            int totalCount,
            int noRequestCount) {
        // Each call rebuilds the whole array from the cumulative map, so every snapshot holds all
        // abilities analysed so far, not only the current one. Exceptions are logged and
        // swallowed, so a cache failure never stops the worker.
        try {
            JSONArray resultArray = new JSONArray();
            for (Map.Entry<String, Map<String, Map<String, JSONObject>>> appEntry : analysisMap.entrySet()) {
                JSONObject appJson = new JSONObject();
                appJson.put("providerAppName", appEntry.getKey());

                JSONArray abilitiesArray = new JSONArray();
                for (Map.Entry<String, Map<String, JSONObject>> abilityEntry : appEntry.getValue().entrySet()) {
                    JSONObject abilityJson = new JSONObject();
                    abilityJson.put("abilityEname", abilityEntry.getKey());

                    JSONArray suppliersArray = new JSONArray();
                    for (Map.Entry<String, JSONObject> supplierEntry : abilityEntry.getValue().entrySet()) {
                        JSONObject supplierJson = new JSONObject();
                        supplierJson.put("hsn", supplierEntry.getKey());
                        supplierJson.putAll(supplierEntry.getValue());
                        suppliersArray.add(supplierJson);
                    }
                    abilityJson.put("suppliers", suppliersArray);
                    abilitiesArray.add(abilityJson);
                }
                appJson.put("abilities", abilitiesArray);
                resultArray.add(appJson);
            }

            // 构建进度信息
            JSONObject progressInfo = new JSONObject();
            // currentIndex and totalCount let a reader compute completion. For example, 3 of 8
            // means 5 abilities remain.
            progressInfo.put("currentIndex", currentIndex);
            progressInfo.put("totalCount", totalCount);
            progressInfo.put("noRequestCount", noRequestCount);
            progressInfo.put("data", resultArray);
            progressInfo.put("updateTime", LocalDateTime.now().format(FORMATTER));

            // 保存到 Redis，设置过期时间为 24 小时
            cacheClient.set(constantBaseVersion.getATP() + LOG_ANALYSIS_PROGRESS_KEY, progressInfo.toJSONString(), 24 * 60 * 60);
            // The snapshot lives 24 * 60 * 60 = 86400 seconds. A finished run's tally therefore
            // stays readable through the "select" branch after the lock is gone.
            log.info("已将分析进度保存到 Redis，进度: {}/{}，无请求数: {}", currentIndex, totalCount, noRequestCount);
        } catch (Exception e) {
            log.error("保存分析进度到 Redis 失败", e);
        }
    }

    /**
     * 更新错误统计并维护时间分布
     */
    private void updateErrorStatsWithTimeDistribution(JSONObject analysisJson, String errorKey, String currentTime, Object totalTime) {
        // 确保错误统计对象存在
        JSONObject errorObj = analysisJson.getJSONObject(errorKey);
        // Category objects are created lazily, so a supplier entry has keys only for the error
        // kinds that actually occurred.
        if (errorObj == null) {
            errorObj = new JSONObject();
            analysisJson.put(errorKey, errorObj);
        }

        // 更新基本统计
        errorObj.put("errorCount", errorObj.containsKey("errorCount") ? (errorObj.getInteger("errorCount") + 1) : 1);
        // On a category's first record both stored times are null, so the safe helpers return
        // currentTime for each and no parsing happens.
        errorObj.put("lastAppearanceTime", getLaterTimestampSafe(errorObj.getString("lastAppearanceTime"), currentTime));
        errorObj.put("earliestAppearanceTime", getEarlierTimestampSafe(errorObj.getString("earliestAppearanceTime"), currentTime));

        // 维护时间分布
        if (!errorObj.containsKey("timeDistribution")) {
            errorObj.put("timeDistribution", new JSONObject());
        }
        // totalTime is read through toString as a long. For example, 250 gives the bucket "300.0".
        // A non-numeric value throws NumberFormatException, which the per-record catch absorbs.
        String time = roundUpToHundred(Long.parseLong(totalTime.toString()));
        errorObj.getJSONObject("timeDistribution").put(time, errorObj.getJSONObject("timeDistribution").containsKey(time) ? (errorObj.getJSONObject("timeDistribution").getInteger(time) + 1) : 1);
    }

    /**
     * Divides by 100.0, takes the ceiling and scales back, so the result keeps Double formatting.
     * 250 gives 2.5, then 3.0, then "300.0"; 300 gives "300.0"; 301 gives "400.0"; 0 gives "0.0".
     */
    public static String roundUpToHundred(Long num) {
        return String.valueOf(Math.ceil(num / 100.0) * 100);
    }

    /**
     * Both strings must match DATE_FORMAT. Because isAfter is strict, equal times return
     * timestamp2.
     */
    public static String getLaterTimestamp(String timestamp1, String timestamp2) {
        LocalDateTime dateTime1 = LocalDateTime.parse(timestamp1, FORMATTER);
        LocalDateTime dateTime2 = LocalDateTime.parse(timestamp2, FORMATTER);

        return dateTime1.isAfter(dateTime2) ? timestamp1 : timestamp2;
    }

    /**
     * 安全比较两个时间戳，处理null值
     *
     * @param timestamp1 第一个时间戳
     * @param timestamp2 第二个时间戳
     * @return 较晚的时间戳，若相等则返回第二个
     */
    public static String getLaterTimestampSafe(String timestamp1, String timestamp2) {
        // Parsing happens only when both values are present, so a null stored value never reaches
        // LocalDateTime.parse.
        if (timestamp1 == null && timestamp2 == null) {
            return null;
        }
        if (timestamp1 == null) {
            return timestamp2;
        }
        if (timestamp2 == null) {
            return timestamp1;
        }
        return getLaterTimestamp(timestamp1, timestamp2);
    }

    /**
     * 比较两个时间戳字符串，返回较早的时间戳
     *
     * @param timestamp1 "yyyy-MM-dd HH:mm:ss.SSS"格式的时间戳1
     * @param timestamp2 "yyyy-MM-dd HH:mm:ss.SSS"格式的时间戳2
     * @return 较早的时间戳字符串
     */
    public static String getEarlierTimestamp(String timestamp1, String timestamp2) {
        LocalDateTime dateTime1 = LocalDateTime.parse(timestamp1, FORMATTER);
        LocalDateTime dateTime2 = LocalDateTime.parse(timestamp2, FORMATTER);

        return dateTime1.isBefore(dateTime2) ? timestamp1 : timestamp2;
    }

    /**
     * 安全比较两个时间戳，处理null值
     *
     * @param timestamp1 第一个时间戳
     * @param timestamp2 第二个时间戳
     * @return 较早的时间戳，若相等则返回第二个
     */
    public static String getEarlierTimestampSafe(String timestamp1, String timestamp2) {
        // The worker passes the stored earliest time first and the record's joinTime second, so an
        // equal joinTime replaces the stored string.
        if (timestamp1 == null && timestamp2 == null) {
            return null;
        }
        if (timestamp1 == null) {
            return timestamp2;
        }
        if (timestamp2 == null) {
            return timestamp1;
        }
        return getEarlierTimestamp(timestamp1, timestamp2);
    }
}
