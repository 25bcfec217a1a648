/*
 * Builds search queries from JSON templates on the classpath, sends them to the log platform's
 * aggregation endpoint, and turns the aggregation buckets that come back into chart or table data.
 * Each public method follows the same path: it loads a template, puts the request's time range
 * into the `#startTime#` and `#endTime#` tokens if the template has them, and calls
 * `callLogPlatForm` with the logged-in user's id. It then walks `aggregations` → named aggregation
 * → `buckets` and throws a business exception when any level is missing. The only shared state is
 * the injected properties, the template resources and the user API.
 */
package com.quanovio.logplatform.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.quanovio.atp.base.util.GetFileContentUtil;
import com.quanovio.logplatform.config.LogPlatformProperties;
import com.quanovio.logplatform.model.req.AggsReqBO;
import com.quanovio.logplatform.model.rsp.BarRspBO;
import com.quanovio.logplatform.model.rsp.LineRspBO;
import com.quanovio.logplatform.model.rsp.PieRspBO;
import com.quanovio.logplatform.service.LogSearchService;
import com.quanovio.plugin.base.exception.ZTBusinessException;
import com.quanovio.portalcommon.api.UserAPI;
import com.quanovio.portalcommon.model.bo.RspBO;
import com.quanovio.portalcommon.util.GsonUtil;
import com.quanovio.portalcommon.util.HttpUtil;
import com.quanovio.portalcommon.util.ValidBatchUtils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class LogSearchServiceImpl implements LogSearchService {

    /**
     * Supplies the platform address, the aggregation path and the index name that
     * `callLogPlatForm` puts into every request.
     */
    @Resource
    LogPlatformProperties logPlatformProperties;

    /**
     * Query templates, read fresh on each call. The result, count and week templates are filled
     * through the `#startTime#`/`#endTime#` tokens; the detail template is sent as it stands.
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
     * Gives the logged-in user's id, which is sent as the `userId` header on every platform call.
     */
    @Resource
    UserAPI userAPI;

    /**
     * Passes the caller's own query JSON straight to the platform once the `json` field has passed
     * `ValidBatchUtils`. The unwrapped `data` map is returned as is, so it may be null.
     */
    @Override
    public RspBO aggsSearch(AggsReqBO aggsReqBO) throws Exception {
        Long userId = userAPI.selectLoginUser();
        ValidBatchUtils.isNotEmpty(aggsReqBO, new String[]{"json"});
        Map result = callLogPlatForm(aggsReqBO.getJson(),userId);
        return RspBO.success(result);
    }

    @Override
    public RspBO invokeResutlStats(AggsReqBO aggsReqBO) throws Exception {
        List<LocalDateTime> times = aggsReqBO.getTimes();
        // Accepts only a null list, an empty list or exactly two entries. One entry, or three or
        // more, is rejected before any remote call.
        if (times != null && (times.size() == 1 || times.size() > 2)) {
            throw new ZTBusinessException("时间段参数错误");
        }
        // With no range given, the range defaults to today from 00:00 to 23:59:59.999999999 on the
        // server's clock.
        if(times == null||times.size() == 0){
            times = Lists.newArrayList();
            LocalDateTime today_start = LocalDateTime.of(LocalDate.now(), LocalTime.MIN);
            LocalDateTime today_end = LocalDateTime.of(LocalDate.now(), LocalTime.MAX);
            times.add(today_start);
            times.add(today_end);
        }
        String startTime = null;
        String endTime = null;
        // A null entry inside a two-element list is replaced on its own by today's start or end,
        // so the range can be open at either end.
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
            // The end is formatted with `ISO_LOCAL_DATE_TIME`, which always writes seconds (for
            // example `T10:30:00`). The start uses `toString`, which drops zero seconds, so
            // midnight becomes `T00:00`.
            endTime = times.get(1).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        }
        // Plain text replacement. Each token is replaced wherever it occurs in the template.
        String json = GetFileContentUtil.getFileContent(invokeResultJson);
        json = json.replace("#startTime#", startTime);
        json = json.replace("#endTime#", endTime);
        Long userId = userAPI.selectLoginUser();
        Map result = callLogPlatForm(json,userId);
        if (result == null) {
            throw new ZTBusinessException("调用日志平台返回错误！");
        }
        // Any null level in aggregations → `invoke_result_stats` → `buckets` gives the same
        // generic error, so the message does not say which level was missing.
        Map aggregations = (Map) result.get("aggregations");
        if (aggregations == null) {
            throw new ZTBusinessException("调用日志平台返回错误！");
        }
        Map invokeStats = (Map) aggregations.get("invoke_result_stats");
        if (invokeStats == null) {
            throw new ZTBusinessException("调用日志平台返回错误！");
        }
        List<Map<String, Object>> buckets = (List<Map<String, Object>>) invokeStats.get("buckets");
        if (buckets == null) {
            throw new ZTBusinessException("调用日志平台返回错误！");
        }

        // Gson reads JSON numbers in untyped maps as `Double`, which is why the key and count are
        // cast to `Double`. A key of 0.0 is labelled failure (失败); every other key is labelled
        // success (成功).
        List<PieRspBO.Model> data = buckets.stream().map(map -> {
            Double key = (Double) map.get("key");
            Double docCount = (Double) map.get("doc_count");
            PieRspBO.Model model = new PieRspBO.Model();
            if (key.equals(0.0)) {
                model.setName("失败");
            } else {
                model.setName("成功");
            }
            model.setValue(docCount);
            return model;
        }).collect(Collectors.toList());
        // With one bucket, the missing category is added with value 0.0, so the pie always has
        // both slices. With no buckets, the list stays empty.
        if(data != null && data.size() == 1){
            if("成功".equals(data.get(0).getName())){
                PieRspBO.Model model = new PieRspBO.Model();
                model.setName("失败");
                model.setValue(0.0);
                data.add(model);
            }else{
                PieRspBO.Model model = new PieRspBO.Model();
                model.setName("成功");
                model.setValue(0.0);
                data.add(model);
            }
        }
        PieRspBO rspBO = new PieRspBO();
        rspBO.setData(data);
        // The legend order is fixed as success then failure, whatever order the buckets come in.
        List<String> mouduleData = Lists.newArrayList();
        mouduleData.add("成功");
        mouduleData.add("失败");
        rspBO.setMouduleData(mouduleData);
        return RspBO.success(rspBO);
    }

    @Override
    public RspBO invokeCountStats(AggsReqBO aggsReqBO) throws Exception {
        List<LocalDateTime> times = aggsReqBO.getTimes();
        if (times != null && (times.size() == 1 || times.size() > 2)) {
            throw new ZTBusinessException("时间段参数错误");
        }
        if(times == null||times.size() == 0){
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
            endTime = times.get(1).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        }
        String json = GetFileContentUtil.getFileContent(invokeCountJson);
        json = json.replace("#startTime#", startTime);
        json = json.replace("#endTime#", endTime);
        Long userId = userAPI.selectLoginUser();
        Map result = callLogPlatForm(json,userId);
        if (result == null) {
            throw new ZTBusinessException("调用日志平台返回错误！");
        }
        Map aggregations = (Map) result.get("aggregations");
        if (aggregations == null) {
            throw new ZTBusinessException("调用日志平台返回错误！");
        }
        Map invokeStats = (Map) aggregations.get("invoke_count_stats");
        if (invokeStats == null) {
            throw new ZTBusinessException("调用日志平台返回错误！");
        }
        List<Map<String, Object>> buckets = (List<Map<String, Object>>) invokeStats.get("buckets");
        if (buckets == null) {
            throw new ZTBusinessException("调用日志平台返回错误！");
        }

        List<String> mouduleData = Lists.newArrayList();

        // `mouduleData` is filled as a side effect of the sequential stream. The label at each
        // index therefore matches the bar value at the same index, in bucket order.
        List<BarRspBO.Model> data = buckets.stream().map(map -> {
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

    @Override
    public RspBO invokeCount7Days() throws Exception {
        // `minusDays(6)` makes the range cover seven calendar days including today. For example,
        // if today is the 10th, the range runs from the 4th to the 10th. The dates are written as
        // ISO `yyyy-MM-dd`.
        LocalDate endDate = LocalDate.now();
        LocalDate startDate = endDate.minusDays(6);
        String json = GetFileContentUtil.getFileContent(invokeWeekJson);
        json = json.replace("#startTime#", startDate.toString());
        json = json.replace("#endTime#", endDate.toString());
        Long userId = userAPI.selectLoginUser();
        Map result = callLogPlatForm(json,userId);
        if (result == null) {
            throw new ZTBusinessException("调用日志平台返回错误！");
        }
        Map aggregations = (Map) result.get("aggregations");
        if (aggregations == null) {
            throw new ZTBusinessException("调用日志平台返回错误！");
        }
        Map invokeStats = (Map) aggregations.get("aggs");
        if (invokeStats == null) {
            throw new ZTBusinessException("调用日志平台返回错误！");
        }
        List<Map<String, Object>> buckets = (List<Map<String, Object>>) invokeStats.get("buckets");
        if (buckets == null) {
            throw new ZTBusinessException("调用日志平台返回错误！");
        }
        List<String> dateData = Lists.newArrayList();
        List<String> lineName = Lists.newArrayList();
        lineName.add("近7天服务调用量");
        List<LineRspBO.Model> data = Lists.newArrayList();
        // The response has a single line series named 调用量, holding one count per bucket.
        LineRspBO.Model model = new LineRspBO.Model();
        model.setName("调用量");
        model.setType("line");
        // Each bucket's `key_as_string` goes into `dateData` as the x-axis label, and its
        // `doc_count` becomes the point value. The two lists stay aligned by bucket order.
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

    @Override
    public RspBO invokeDetail() throws Exception {
        // No time tokens are replaced here, so the detail query's range and grouping come only
        // from the template.
        String json = GetFileContentUtil.getFileContent(invokeDetailJson);
        Long userId = userAPI.selectLoginUser();
        Map result = callLogPlatForm(json,userId);
        if (result == null) {
            throw new ZTBusinessException("调用日志平台返回错误！");
        }
        Map aggregations = (Map) result.get("aggregations");
        if (aggregations == null) {
            throw new ZTBusinessException("调用日志平台返回错误！");
        }
        Map invokeStats = (Map) aggregations.get("top_tags");
        if (invokeStats == null) {
            throw new ZTBusinessException("调用日志平台返回错误！");
        }
        List<Map<String, Object>> buckets = (List<Map<String, Object>>) invokeStats.get("buckets");
        if (buckets == null) {
            throw new ZTBusinessException("调用日志平台返回错误！");
        }
        List<Map<String, Object>> datas = Lists.newArrayList();
        // Each `top_tags` bucket yields exactly one row, built from the documents under
        // `top_hits.hits.hits`. Hits with a non-null log type other than `REQUEST_OUT` are
        // ignored.
        for (Map map : buckets){
            Map<String, Object> topHits = (Map)map.get("top_hits");
            if (topHits == null) {
                throw new ZTBusinessException("调用日志平台返回错误！");
            }
            Map<String, Object> hits = (Map)topHits.get("hits");
            if (hits == null) {
                throw new ZTBusinessException("调用日志平台返回错误！");
            }
            Map<String, Object> data = Maps.newHashMap();
            List<Map<String, Object>> hitsSub = (List<Map<String, Object>>)hits.get("hits");
            // REQUEST_OUT hits overwrite earlier values; a hit without a log type is taken and ends the scan
            for (Map<String, Object> hit : hitsSub){
                Map<String, Object> source = (Map<String, Object>) hit.get("_source");
                String logType = (String) source.get("logType");
                if(logType != null){
                    if("REQUEST_OUT".equals(logType)){
                        // `traceId` is stored as a real null when it is absent. The other fields
                        // go through `String.valueOf`, so a missing value becomes the text "null".
                        data.put("traceId",source.get("traceId") != null ? (String)source.get("traceId") : null );
                        data.put("abilityName",String.valueOf(source.get("abilityName")));
                        data.put("abilityEname",String.valueOf(source.get("abilityEname")));
                        data.put("abilityVersion",String.valueOf(source.get("abilityVersion")));
                        data.put("requestIp",String.valueOf(source.get("requestIp")));
                        data.put("dropIp",String.valueOf(source.get("dropIp")));
                        data.put("dropPort",String.valueOf(source.get("dropPort")));
                        data.put("url",String.valueOf(source.get("url")));
                        data.put("successFlag",String.valueOf(source.get("successFlag")));
                        continue;
                    }
                }else{
                    data.put("traceId",source.get("traceId") != null ? (String)source.get("traceId") : null );
                    data.put("abilityName",String.valueOf(source.get("abilityName")));
                    data.put("abilityEname",String.valueOf(source.get("abilityEname")));
                    data.put("abilityVersion",String.valueOf(source.get("abilityVersion")));
                    data.put("requestIp",String.valueOf(source.get("requestIp")));
                    data.put("dropIp",String.valueOf(source.get("dropIp")));
                    data.put("dropPort",String.valueOf(source.get("dropPort")));
                    data.put("url",String.valueOf(source.get("url")));
                    data.put("successFlag",String.valueOf(source.get("successFlag")));
                    break;
                }
            }
            // A row is added even when no hit matched, so the output has one entry per bucket and
            // that row is an empty map.
            datas.add(data);
        }
        return RspBO.success(datas);
    }

    /**
     * Posts a JSON body whose `indexName` comes from the properties and whose `queryStr` carries
     * the whole query as one string field. The reply is parsed into the portal's `RspBO` envelope.
     */
    private Map callLogPlatForm(String json,Long userId) throws Exception {
        Map<String, String> headers = Maps.newHashMap();
        headers.put("Content-Type", "application/json");
        headers.put("userId", userId.toString());

        Map<String, String> params = Maps.newHashMap();
        params.put("indexName", logPlatformProperties.getIndexName());
        params.put("queryStr", json);
        String addr = logPlatformProperties.getAddr();
        String path = logPlatformProperties.getAggsPath();
        // The response handler returns the body for any HTTP status, so errors are recognised only
        // from the envelope's code.
        String resultJson = HttpUtil.doPostJson(addr + path,
                GsonUtil.toJson(params),
                (status, str) ->  (str), headers);

        // A code of "0" returns the inner `data` map, and any other code throws with the
        // platform's message. A body that parses to null returns null, and every caller turns that
        // into its own error.
        RspBO<Map> rsp = GsonUtil.fromJson(resultJson, RspBO.class);
        if (rsp != null) {
            if (!"0".equals(rsp.getCode())) {
                throw new ZTBusinessException("调用日志平台失败：" + rsp.getMessage());
            } else {
                return rsp.getData();
            }
        } else {
            return null;
        }
    }


    /**
     * Standalone entry point that prints today's date and the date seven days before it to
     * standard output.
     */
    public static void main(String[] args) throws Exception{
        LocalDate end = LocalDate.now();
        LocalDate start = end.minusDays(7);
        System.out.println(end);
        System.out.println(start);
    }
}
