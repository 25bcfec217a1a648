/*
 * Turns log platform aggregation results into chart-ready data. Each public method loads a JSON
 * query template from the classpath and, where it has a range, fills the #startTime# and #endTime#
 * placeholders. It then sends the query through callLogPlatForm together with the logged-in user's
 * id. callLogPlatForm wraps the query with the configured index name, posts it to the platform,
 * and unwraps the data map from the platform's RspBO envelope. The chart methods then walk
 * aggregations, the named aggregation and its buckets, throwing a business exception when any
 * level is missing, and reshape the buckets into pie, bar, line or detail records.
 */
package com.quanovio.logplatform.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.quanovio.logplatform.config.LogPlatformProperties;
import com.quanovio.logplatform.model.req.AggsReqBO;
import com.quanovio.logplatform.model.rsp.BarRspBO;
import com.quanovio.logplatform.model.rsp.LineRspBO;
import com.quanovio.logplatform.model.rsp.PieRspBO;
import com.quanovio.logplatform.service.LogSearchService;
import com.quanovio.plugin.base.exception.ZTBusinessException;
import com.quanovio.portalcommon.api.UserAPI;
import com.quanovio.portalcommon.model.bo.RspBO;
import com.quanovio.portalcommon.util.GetFileContentUtil;
import com.quanovio.portalcommon.util.GsonUtil;
import com.quanovio.portalcommon.util.HttpUtil;
import com.quanovio.portalcommon.util.ValidBatchUtils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class LogSearchServiceImpl implements LogSearchService {

    /**
     * Read on each callLogPlatForm call for the target URL and the index name.
     */
    @Resource
    LogPlatformProperties logPlatformProperties;

    /**
     * Query templates loaded per call; the first three are searched for #startTime# and #endTime#
     * placeholders, and the detail template is sent as stored.
     */
    @Value("classpath:searchJson/invokeResultStats.json")
    private org.springframework.core.io.Resource invokeResultJson;

    @Value("classpath:searchJson/invokeCountStats.json")
    private org.springframework.core.io.Resource invokeCountJson;

    @Value("classpath:searchJson/invokeWeekStats.json")
    private org.springframework.core.io.Resource invokeWeekJson;

    @Value("classpath:searchJson/invokeDetail.json")
    private org.springframework.core.io.Resource invokeDetailJson;


    /**
     * Gives the id of the logged-in user, which callLogPlatForm sends to the platform as a userId
     * header.
     */
    @Resource
    UserAPI userAPI;

    //-----------------共用
    /**
     * 聚合查询
     * @param aggsReqBO 请求json
     * @return 结果Json
     */
    @Override
    public RspBO aggsSearch(AggsReqBO aggsReqBO) throws Exception {

        Long userId = userAPI.selectLoginUser();
        // Checks the json field of the request; the query text is then passed through unchanged.
        ValidBatchUtils.isNotEmpty(aggsReqBO, new String[]{"json"});
        Map result = callLogPlatForm(aggsReqBO.getJson(),userId);

        // Unlike the chart methods, a null result from callLogPlatForm is returned here as a
        // success with no data instead of raising an error.
        return RspBO.success(result);
    }

    /**
     * 统计调用结果
     */
    @Override
    public RspBO invokeResutlStats(AggsReqBO aggsReqBO) throws Exception {

        List<LocalDateTime> times = aggsReqBO.getTimes();
        // Only a null, empty or two-element list is accepted; a list of one element or of three or
        // more is rejected before any query runs.
        if (times != null && (times.size() == 1 || times.size() > 2)) {
            throw new ZTBusinessException("时间段参数错误");
        }

        //当前本日的起始时间和结束时间
        if (times == null || times.size() == 0) {
            times = Lists.newArrayList();
            LocalDateTime today_start = LocalDateTime.of(LocalDate.now(), LocalTime.MIN);
            LocalDateTime today_end = LocalDateTime.of(LocalDate.now(), LocalTime.MAX);
            times.add(today_start);
            times.add(today_end);
        }

        String startTime = null;
        String endTime = null;

        // A two-element list may still hold nulls, and each null end falls back on its own to
        // today's start or end; for example, [null, t] queries from today at midnight up to t.
        if (times.get(0) == null) {
            LocalDateTime today_start = LocalDateTime.of(LocalDate.now(), LocalTime.MIN);
            // LocalDateTime.toString drops zero seconds, so today's start renders as the date
            // followed by T00:00, while today's end renders with T23:59:59.999999999.
            startTime = today_start.toString();
        } else {
            startTime = times.get(0).toString();
        }

        if (times.get(1) == null) {
            LocalDateTime today_end = LocalDateTime.of(LocalDate.now(), LocalTime.MAX);
            endTime = today_end.toString();
        } else {
            endTime = times.get(1).toString();
        }


        String json = GetFileContentUtil.getFileContent(invokeResultJson);


        // String.replace substitutes every occurrence of each placeholder with the ISO text of the
        // time.
        json = json.replace("#startTime#", startTime);
        json = json.replace("#endTime#", endTime);

        Long userId = userAPI.selectLoginUser();
        Map result = callLogPlatForm(json, userId);
        // A null result means the platform reply did not parse into an envelope; it and every
        // missing level below raise the same business error.
        if (result == null) throw new ZTBusinessException("调用日志平台返回错误！");
        Map aggregations = (Map) result.get("aggregations");
        if (aggregations == null) throw new ZTBusinessException("调用日志平台返回错误！");
        Map invokeStats = (Map) aggregations.get("invoke_result_stats");
        if (invokeStats == null) throw new ZTBusinessException("调用日志平台返回错误！");
        List<Map<String, Object>> buckets = (List) invokeStats.get("buckets");
        if (buckets == null) throw new ZTBusinessException("调用日志平台返回错误！");

        List<PieRspBO.Model> data = buckets.stream().map(map -> {

            // Gson parses untyped JSON numbers into Double, which is why key and doc_count are
            // cast to Double.
            Double key = (Double) map.get("key");
            Double docCount = (Double) map.get("doc_count");

            PieRspBO.Model model = new PieRspBO.Model();

            // Key 0 is shown as failure and any other key as success; for example, buckets {key 1,
            // count 40} and {key 0, count 2} give 成功 40 and 失败 2.
            if (key.equals(0.0)) {
                model.setName("失败");
            } else {
                model.setName("成功");
            }
            model.setValue(docCount);

            return model;

        }).collect(Collectors.toList());

        // When only one outcome occurred, the other outcome is added with value 0.0 so the pie
        // shows both slices; with no buckets the list stays empty.
        if (data != null && data.size() == 1) {
            if (data.get(0).getName().equals("成功")) {
                PieRspBO.Model model = new PieRspBO.Model();
                model.setName("失败");
                model.setValue(0.0);
                data.add(model);
            } else {
                PieRspBO.Model model = new PieRspBO.Model();
                model.setName("成功");
                model.setValue(0.0);
                data.add(model);
            }
        }


        PieRspBO rspBO = new PieRspBO();
        rspBO.setData(data);
        // The legend lists success then failure whatever order the data has.
        List<String> mouduleData = Lists.newArrayList();
        mouduleData.add("成功");
        mouduleData.add("失败");
        rspBO.setMouduleData(mouduleData);

        return RspBO.success(rspBO);
    }

    /**
     * 按分组统计接口调用量
     */
    @Override
    public RspBO invokeCountStats(AggsReqBO aggsReqBO) throws Exception {

        // Same time-range validation and defaulting as invokeResutlStats.
        List<LocalDateTime> times = aggsReqBO.getTimes();
        if (times != null && (times.size() == 1 || times.size() > 2)) {
            throw new ZTBusinessException("时间段参数错误");
        }

        //当前本日的起始时间和结束时间
        if (times == null || times.size() == 0) {
            times = Lists.newArrayList();
            LocalDateTime today_start = LocalDateTime.of(LocalDate.now(), LocalTime.MIN);
            LocalDateTime today_end = LocalDateTime.of(LocalDate.now(), LocalTime.MAX);
            times.add(today_start);
            times.add(today_end);
        }

        String startTime = null;
        String endTime = null;

        if (times.get(0) == null) {
            LocalDateTime today_start = LocalDateTime.of(LocalDate.now(), LocalTime.MIN);
            startTime = today_start.toString();
        } else {
            startTime = times.get(0).toString();
        }

        if (times.get(1) == null) {
            LocalDateTime today_end = LocalDateTime.of(LocalDate.now(), LocalTime.MAX);
            endTime = today_end.toString();
        } else {
            endTime = times.get(1).toString();
        }


        String json = GetFileContentUtil.getFileContent(invokeCountJson);

        json = json.replace("#startTime#", startTime);
        json = json.replace("#endTime#", endTime);

        Long userId = userAPI.selectLoginUser();
        Map result = callLogPlatForm(json, userId);
        if (result == null) throw new ZTBusinessException("调用日志平台返回错误！");
        Map aggregations = (Map) result.get("aggregations");
        if (aggregations == null) throw new ZTBusinessException("调用日志平台返回错误！");
        Map invokeStats = (Map) aggregations.get("invoke_count_stats");
        if (invokeStats == null) throw new ZTBusinessException("调用日志平台返回错误！");
        List<Map<String, Object>> buckets = (List) invokeStats.get("buckets");
        if (buckets == null) throw new ZTBusinessException("调用日志平台返回错误！");

        // Filled from inside the mapping lambda, so the legend entries follow bucket order; this
        // relies on the stream being sequential.
        List<String> mouduleData = Lists.newArrayList();
        List<BarRspBO.Model> data = buckets.stream().map(map -> {

            // Bucket keys here are strings, and each one becomes both a bar name and a legend
            // entry.
            String key = (String) map.get("key");
            Double docCount = (Double) map.get("doc_count");

            BarRspBO.Model model = new BarRspBO.Model();

            model.setName(key);
            model.setValue(docCount);
            mouduleData.add(key);
            return model;

        }).collect(Collectors.toList());

        BarRspBO rspBO = new BarRspBO();
        rspBO.setData(data);
        rspBO.setMouduleData(mouduleData);

        return RspBO.success(rspBO);
    }


    /**
     * 统计最近7天的调用次数
     */
    @Override
    public RspBO invokeCount7Days() throws Exception {

        LocalDate endDate = LocalDate.now();
        // Covers seven calendar days ending today, because minusDays(6) and today are both
        // included; for example, day 10 goes back to day 4, covering days 4 through 10.
        LocalDate startDate = endDate.minusDays(6);

        String json = GetFileContentUtil.getFileContent(invokeWeekJson);

        // Only dates, in yyyy-MM-dd form with no time of day, go into the placeholders here,
        // unlike the two range methods.
        json = json.replace("#startTime#", startDate.toString());
        json = json.replace("#endTime#", endDate.toString());

        Long userId = userAPI.selectLoginUser();
        Map result = callLogPlatForm(json, userId);
        if (result == null) throw new ZTBusinessException("调用日志平台返回错误！");
        Map aggregations = (Map) result.get("aggregations");
        if (aggregations == null) throw new ZTBusinessException("调用日志平台返回错误！");
        // This template's aggregation is read under the name aggs.
        Map invokeStats = (Map) aggregations.get("aggs");
        if (invokeStats == null) throw new ZTBusinessException("调用日志平台返回错误！");
        List<Map<String, Object>> buckets = (List) invokeStats.get("buckets");
        if (buckets == null) throw new ZTBusinessException("调用日志平台返回错误！");

        List<String> dateData = Lists.newArrayList();
        List<String> lineName = Lists.newArrayList();
        lineName.add("近7天服务调用量");

        List<LineRspBO.Model> data = Lists.newArrayList();

        // A single line series holds one count per bucket, and dateData collects the bucket labels
        // in the same order, so index i of each list refers to the same bucket.
        LineRspBO.Model model = new LineRspBO.Model();
        model.setName("调用量");
        model.setType("line");
        List<Double> dataList = buckets.stream().map(map -> {

            String keyAsString = (String) map.get("key_as_string");
            Double docCount = (Double) map.get("doc_count");
            dateData.add(keyAsString);
            return docCount;

        }).collect(Collectors.toList());

        model.setData(dataList);
        data.add(model);

        LineRspBO rspBO = new LineRspBO();
        rspBO.setDateData(dateData);
        rspBO.setLineName(lineName);
        rspBO.setData(data);

        return RspBO.success(rspBO);
    }

    /**
     * 查询接口详情
     */
    @Override
    public RspBO invokeDetail() throws Exception {

        // No time range applies; the detail template is sent exactly as loaded.
        String json = GetFileContentUtil.getFileContent(invokeDetailJson);

        Long userId = userAPI.selectLoginUser();
        Map result = callLogPlatForm(json, userId);
        if (result == null) throw new ZTBusinessException("调用日志平台返回错误！");
        Map aggregations = (Map) result.get("aggregations");
        if (aggregations == null) throw new ZTBusinessException("调用日志平台返回错误！");
        Map invokeStats = (Map) aggregations.get("top_tags");
        if (invokeStats == null) throw new ZTBusinessException("调用日志平台返回错误！");
        List<Map<String, Object>> buckets = (List) invokeStats.get("buckets");
        if (buckets == null) throw new ZTBusinessException("调用日志平台返回错误！");

        List<Map<String, Object>> datas = Lists.newArrayList();


        // Each bucket yields one record, built from the log entries found in its top_hits.
        for (Map map : buckets) {


            // The raw entries sit at top_hits.hits.hits; a missing top_hits or outer hits fails
            // the whole request.
            Map<String, Object> topHits = (Map<String, Object>) map.get("top_hits");
            if (topHits == null) throw new ZTBusinessException("调用日志平台返回错误！");
            Map<String, Object> hits = (Map<String, Object>) topHits.get("hits");
            if (hits == null) throw new ZTBusinessException("调用日志平台返回错误！");

            Map<String, Object> data = Maps.newHashMap();

            List<Map<String, Object>> hitsSub = (List) hits.get("hits");

            // These maps start empty, so a log type absent from the hits leaves its fields null in
            // the record instead of failing.
            Map<String, Object> requestIn = Maps.newHashMap();
            Map<String, Object> requestOut = Maps.newHashMap();
            Map<String, Object> respondIn = Maps.newHashMap();
            Map<String, Object> respondOut = Maps.newHashMap();

            // Each hit is sorted by logType into one of four maps; a later hit of the same type
            // replaces an earlier one, and other types are skipped.
            for (Map<String, Object> hit : hitsSub) {

                Map<String, Object> source = (Map<String, Object>) hit.get("_source");
                String logType = (String) source.get("logType");
                if (logType == null) throw new ZTBusinessException("调用日志平台返回错误！");
                if (logType.equals("RESPOND_OUT")) {
                    respondOut = source;
                    continue;
                }
                if (logType.equals("REQUEST_OUT")) {
                    requestOut = source;
                    continue;
                }
                if (logType.equals("RESPOND_IN")) {
                    respondIn = source;
                    continue;
                }
                if (logType.equals("REQUEST_IN")) {
                    requestIn = source;
                    continue;
                }
            }

            // Identity and caller fields come from the REQUEST_IN entry, the drop address and url
            // from RESPOND_IN, and successFlag, a Double as Gson parses it, from REQUEST_OUT.
            data.put("traceId", requestIn.get("traceId") != null ? (String) requestIn.get("traceId") : null);
            data.put("abilityName", requestIn != null ? (String) requestIn.get("abilityName") : null);
            data.put("abilityEname", requestIn != null ? (String) requestIn.get("abilityEname") : null);
            data.put("abilityVersion", requestIn != null ? (String) requestIn.get("abilityVersion") : null);
            data.put("requestIp", requestIn != null ? (String) requestIn.get("requestIp") : null);
            data.put("dropIp", respondIn != null ? (String) respondIn.get("dropIp") : null);
            data.put("dropPort", respondIn != null ? (String) respondIn.get("dropPort") : null);
            data.put("url", respondIn != null ? (String) respondIn.get("url") : null);
            data.put("successFlag", requestOut != null ? (Double) requestOut.get("successFlag") : null);


            datas.add(data);
        }

        return RspBO.success(datas);
    }


    //-----------------工具

    /**
     * 通用聚合查询入口
     * @param json
     * @return
     * @throws Exception
     */
    private Map callLogPlatForm(String json,Long userId) throws Exception {

        // userId is sent as a header, so it must be non-null here, as the toString call requires.
        Map<String, String> headers = Maps.newHashMap();

        headers.put("Content-Type", "application/json");
        headers.put("userId", userId.toString());


        // The body has the shape {indexName, queryStr}, with the query carried as a string value
        // that Gson escapes when it serializes params.
        Map<String, String> params = Maps.newHashMap();

        params.put("indexName", logPlatformProperties.getIndexName());
        params.put("queryStr", json);

        String addr = logPlatformProperties.getAddr();
        String path = logPlatformProperties.getAggsPath();

        // The handler passed here returns the response text whatever the status, so the outcome is
        // judged from the envelope code below.
        String resultJson = HttpUtil.doPostJson(addr + path, GsonUtil.toJson(params),
                ((status, response) -> response), headers);

        RspBO<Map> rsp = GsonUtil.fromJson(resultJson, RspBO.class);

        // A null envelope returns null, which the chart methods turn into an error and aggsSearch
        // passes on as data.
        if (rsp == null) return null;
        // Code "0" means success; any other code raises an error carrying the platform's message.
        if (!rsp.getCode().equals("0")) {
            throw new ZTBusinessException("调用日志平台失败：" + rsp.getMessage());
        }


        // The envelope's data field holds the result map that the callers walk.
        return rsp.getData();

    }


    public static void main(String[] args) throws Exception {

        LocalDate end = LocalDate.now();
        LocalDate start = end.minusDays(7);

        System.out.println(end);

        System.out.println(start);

    }
}
