/*
 * Checks the log query endpoints against documents indexed once for the whole class; PER_CLASS
 * allows the non-static @BeforeAll. The seed covers today's daily full-stack index, an aio index
 * for specific abilities, yesterday's daily index and two ability-prefixed indices. Tests that add
 * an index delete it in a finally block, so later tests see the same data. Every log is a complete
 * full-stack record whose times fall within minute zero of today, so durations can be read from
 * the millisecond parts.
 */
package com.quanovio.logplatform;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** /ability/eslog/...: the log queries on the full-stack indices. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class EsLogJobsTest extends ApplicationTestBase {

    /**
     * Today's daily full-stack index, using the dotted date suffix.
     */
    private static final String FULL = "abilityfront-full-logs-" + INDEX_DATE;

    /**
     * Zero-pads second and millis; for example, time(3, 800) gives today's date followed by
     * 00:00:03.800.
     */
    static String time(int second, int millis) {
        return String.format("%s 00:00:%02d.%03d", TODAY, second, millis);
    }

    /** A full-stack log of trace ESB<id> joined at the given second; extra keys replace, null removes. */
    static Map<String, Object> log(int id, String ability, int second, Object... extra) {
        // By default a log spans 400 ms: joinTime at .000, sendTime .100, receiveTime .300 and
        // respondTime .400, with stages requestIn .000, respondIn .100 and respondOut .300, and
        // allTime 400; @timestamp uses the UTC form of the same second.
        Map<String, Object> log = doc("traceId", "ESB" + id, "abilityName", ability + "名", "abilityEname", ability,
                "providerAppName", "app", "hsn", "h1", "businessCenterCode", "bc1",
                "requestMessage", "{\"q\":" + id + "}", "respondMessage", "{\"ok\":true}",
                "sendMessage", "{\"s\":" + id + "}", "recieveMessage", "{\"xml\":\"<r>" + id + "</r>\"}",
                "requestHeaderInfo", "{}", "recieveHeaderInfo", "{}", "respondHeaderInfo", "{}",
                "sendHeaderInfo", "{\"Content-Type\":\"application/json\",\"X-Trace\":\"ESB" + id + "\"}",
                "url", "http://drop/" + ability, "joinTime", time(second, 0), "sendTime", time(second, 100),
                "receiveTime", time(second, 300), "respondTime", time(second, 400),
                "stageLogTimeStamp", doc("requestIn", time(second, 0), "respondIn", time(second, 100),
                        "respondOut", time(second, 300), "allTime", "400"),
                "@timestamp", String.format("%sT00:00:%02d.000Z", TODAY, second));
        // The extras go through doc, so they too must come as key-value pairs; a null value stays
        // in the map and then drops the field.
        Map<String, Object> changes = doc(extra);
        changes.forEach((key, value) -> {
            if (value == null) {
                log.remove(key);
            } else {
                log.put(key, value);
            }
        });
        return log;
    }

    @BeforeAll
    void indexLogs() throws IOException {
        // Clears both families first, so counts such as recordsTotal 3 hold no matter what earlier
        // runs left behind.
        deleteIndices("abilityfront-full-logs-*,ability-*");
        // Today's main index: ESB101 is a plain weather call; ESB102 a program error missing
        // respondTime and sendMessage; ESB103 an abnormal return with longer stage times; ESB104
        // an abnormal return with another hsn, business code and reply and no receiveTime; ESB106
        // a specific ability with no own log; ESB107 has no requestIn stage.
        index(FULL,
                log(101, "weather", 1, "requestMessage", "{\"city\":\"hangzhou\"}"),
                log(102, "weather", 6, "errorType", "程序报错", "errorMsg", "boom102", "respondTime", null, "sendMessage", null),
                log(103, "map", 3, "errorType", "异常返回", "errorMsg", "boom103", "respondTime", time(3, 800),
                        "stageLogTimeStamp", doc("requestIn", time(3, 0), "respondIn", time(3, 200), "respondOut", time(3, 600))),
                log(104, "map", 4, "errorType", "异常返回", "hsn", "h2", "businessCenterCode", "bc2", "receiveTime", null,
                        "respondMessage", "{\"fault\":\"timeout\"}"),
                log(106, "specialEmpty", 5),
                log(107, "noRequestIn", 7, "stageLogTimeStamp", doc("respondIn", time(7, 100), "respondOut", time(7, 300))));
        // The aio index holds the only log of specialAbility.
        index("abilityfront-full-logs-aio-" + INDEX_DATE, log(105, "specialAbility", 5));
        // Three paged logs today and three yesterday let paging run from today's index into the
        // older one.
        index(FULL, log(314, "paged", 14), log(315, "paged", 15), log(316, "paged", 16));
        index("abilityfront-full-logs-" + LocalDate.now().minusDays(1).format(DateTimeFormatter.ofPattern("yyyy.MM.dd")),
                log(311, "paged", 11), log(312, "paged", 12), log(313, "paged", 13));
        // The ability-prefixed indices feed getIndexData; the reqOut queries below never return
        // their traces.
        index("ability-x-" + INDEX_DATE, log(201, "weather", 1), log(203, "weather", 3));
        index("ability-y-" + INDEX_DATE, log(202, "map", 2));
    }

    private JSONObject eslog(String route, Object body) {
        return post("/ability/eslog/" + route, body);
    }

    private static List<String> traceIds(JSONArray rows) {
        return rows.toJavaList(JSONObject.class).stream().map(r -> r.getString("traceId")).collect(java.util.stream.Collectors.toList());
    }

    /**
     * Paged answers nest their rows under data.
     */
    private static List<String> traceIds(JSONObject answer) {
        return traceIds(answer.getJSONObject("data").getJSONArray("rows"));
    }

    /**
     * fastjson writes the byte array as Base64 text; the bytes are gzip-compressed unless gzip was
     * set to false.
     */
    private static String bytesText(JSONObject answer, boolean gzip) throws IOException {
        byte[] bytes = Base64.getDecoder().decode(answer.getString("data"));
        return new String(gzip ? new GZIPInputStream(new ByteArrayInputStream(bytes)).readAllBytes() : bytes, StandardCharsets.UTF_8);
    }

    @Test
    void switchesAndLabelsComeFromSettingsAndEnums() {
        // Both switches read true under the test settings, and exceptionType lists its two labels
        // in declared order.
        assertThat(eslog("getAbilityLogUse", "{}").getBoolean("data")).isTrue();
        assertThat(eslog("getAbnormalLogUse", "{}").getBoolean("data")).isTrue();
        assertThat(eslog("exceptionType", "{}").getJSONArray("data").toJavaList(JSONObject.class))
                .extracting(label -> label.getString("label")).containsExactly("程序报错", "异常返回");
    }

    @Test
    void getIndexDataPagesTheAbilityIndicesNewestFirst() {
        // Newest first across both ability indices: ESB203 at second 3, then ESB202 at 2 and
        // ESB201 at 1.
        JSONObject page = eslog("getIndexData", "{}").getJSONObject("data");
        assertThat(traceIds(page.getJSONArray("rows"))).containsExactly("ESB203", "ESB202", "ESB201");
        assertThat(page.getLongValue("recordsTotal")).isEqualTo(3);
    }

    @Test
    void getReqOutFiltersTheFullStackLogs() {
        // Each filter alone narrows today's full-stack logs. Ability, trace, error type, hsn and
        // business code match whole values, while requestMessage and respondMessage match a
        // fragment inside the text.
        assertThat(traceIds(eslog("getReqOut", Map.of("abilityEname", "weather")))).containsExactlyInAnyOrder("ESB101", "ESB102");
        assertThat(traceIds(eslog("getReqOut", Map.of("traceId", "ESB103")))).containsExactly("ESB103");
        assertThat(traceIds(eslog("getReqOut", Map.of("errorType", "异常返回")))).containsExactlyInAnyOrder("ESB103", "ESB104");
        assertThat(traceIds(eslog("getReqOut", Map.of("hsn", "h2")))).containsExactly("ESB104");
        assertThat(traceIds(eslog("getReqOut", Map.of("businessCenterCode", "bc2")))).containsExactly("ESB104");
        assertThat(traceIds(eslog("getReqOut", Map.of("requestMessage", "hangzhou")))).containsExactly("ESB101");
        assertThat(traceIds(eslog("getReqOut", Map.of("respondMessage", "timeout")))).containsExactly("ESB104");
        // Both ends of the window count: ESB104, logged exactly at the end time, second 4, is
        // included.
        assertThat(traceIds(eslog("getReqOut", Map.of("starTime", time(3, 0), "endTime", time(4, 0)))))
                .containsExactlyInAnyOrder("ESB103", "ESB104");
        assertThat(traceIds(eslog("getReqOut", Map.of("traceIds", List.of("ESB103", "ESB104")))))
                .containsExactlyInAnyOrder("ESB103", "ESB104");
        // The other three routes accept the same filter and return the same rows.
        for (String sameRoute : List.of("getReqIn", "getRspIn", "getRspOut")) {
            assertThat(traceIds(eslog(sameRoute, Map.of("abilityEname", "map")))).containsExactlyInAnyOrder("ESB103", "ESB104");
        }
    }

    @Test
    void anIndexWithoutADatePartIsReadWithTheOthers() throws IOException {
        // An index name with no date suffix is still matched by the family pattern.
        String undated = "abilityfront-full-logs-undated";
        index(undated, log(108, "undated", 8));
        try {
            assertThat(traceIds(eslog("getReqOut", Map.of("abilityEname", "undated")))).containsExactly("ESB108");
            assertThat(traceIds(eslog("getReqOut", Map.of("abilityEname", "map")))).containsExactlyInAnyOrder("ESB103", "ESB104");
        } finally {
            deleteIndices(undated);
        }
    }

    @Test
    void laterPagesGoOnThroughTheOlderDailyIndices() {
        // Pages of two: page one comes from today's index, and page two holds ESB314 from today
        // and ESB313 from yesterday.
        List<String> pages = new ArrayList<>();
        for (int pageNo = 1; pageNo <= 3; pageNo++) {
            pages.addAll(traceIds(eslog("getReqOut", Map.of("abilityEname", "paged", "pageNo", pageNo, "pageSize", 2))));
        }
        assertThat(pages).containsExactly("ESB316", "ESB315", "ESB314", "ESB313", "ESB312", "ESB311");
    }

    @Test
    void aSpecificIndexAbilityIsReadFromItsOwnIndicesThenFromTheGlobalOnes() {
        // Answered from its aio index, and each row carries the document id.
        JSONObject own = eslog("getReqOut", Map.of("abilityEname", "specialAbility"));
        assertThat(traceIds(own)).containsExactly("ESB105");
        assertThat(own.getJSONObject("data").getJSONArray("rows").getJSONObject(0).getString("id")).isNotBlank();

        // specialEmpty is configured as specific but has no aio log, so its trace comes from the
        // general daily index.
        assertThat(traceIds(eslog("getReqOut", Map.of("abilityEname", "specialEmpty")))).containsExactly("ESB106");
        // With globalQuery the aio log is still found, so a global search covers that index too.
        assertThat(traceIds(eslog("getReqOut", Map.of("abilityEname", "specialAbility", "globalQuery", true)))).containsExactly("ESB105");
    }

    @Test
    void getCalculatingTimeMeasuresALandedTraceAndRefusesOthers() {
        // ESB101 keeps the default times, so the three measures are differences of them: 400, 100
        // and 200 ms.
        JSONObject times = eslog("getCalculatingTime", Map.of("traceId", "ESB101")).getJSONObject("data");
        assertThat(times.getLongValue("totalTime")).isEqualTo(400);
        assertThat(times.getLongValue("reqTime")).isEqualTo(100);
        assertThat(times.getLongValue("rspTime")).isEqualTo(200);
        assertThat(times.getString("status")).isEqualTo("有效");

        // An unknown trace and ESB102, seeded without respondTime or sendMessage, get two
        // different refusals.
        assertThat(eslog("getCalculatingTime", Map.of("traceId", "ESB999")).getString("message")).isEqualTo("不存在！");
        assertThat(eslog("getCalculatingTime", Map.of("traceId", "ESB102")).getString("message")).isEqualTo("落地不成功！数据无效！");
    }

    @Test
    void getLogDataAnswersGzipOrPlainPageOrBareList() throws IOException {
        // By default the answer is gzip bytes of a page whose rows gain errorType and totalTime; a
        // log without errorType shows the success label.
        JSONObject zipped = JSON.parseObject(bytesText(eslog("getLogData", Map.of("traceId", "ESB101")), true));
        JSONObject row = zipped.getJSONArray("rows").getJSONObject(0);
        assertThat(row.getString("traceId")).isEqualTo("ESB101");
        assertThat(row.getString("errorType")).isEqualTo("调用成功");
        assertThat(row.getLongValue("totalTime")).isEqualTo(400);

        // With gzip false, the same page comes back as plain bytes.
        JSONObject plain = JSON.parseObject(bytesText(eslog("getLogData", Map.of("traceId", "ESB102", "gzip", false)), false));
        assertThat(plain.getJSONArray("rows").getJSONObject(0).getString("errorType")).isEqualTo("程序报错");

        // With fullData true, the page wrapper is dropped and a bare array of rows is returned.
        JSONArray list = JSON.parseArray(bytesText(eslog("getLogData", Map.of("traceId", "ESB103", "gzip", false, "fullData", true)), false));
        assertThat(traceIds(list)).containsExactly("ESB103");
    }

    @Test
    void copyLogDataGivesTheRequestAndResponseOfTheFirstRow() throws IOException {
        // Taken from ESB101's joinTime, sendHeaderInfo, url and sendMessage, plus the xml value
        // inside recieveMessage.
        Map<String, String> expected = Map.of("请求时间", time(1, 0), "请求头",
                "{\"Content-Type\":\"application/json\",\"X-Trace\":\"ESB101\"}", "请求地址", "http://drop/weather",
                "请求报文", "{\"s\":101}", "响应报文", "<r>101</r>");
        // Follows the same gzip switch as getLogData, but with gzip false the answer is a JSON
        // object instead of bytes.
        JSONObject zipped = JSON.parseObject(bytesText(eslog("copyLogData", Map.of("traceId", "ESB101")), true));
        assertThat(zipped.getInnerMap()).containsExactlyInAnyOrderEntriesOf(expected);

        JSONObject plain = eslog("copyLogData", Map.of("traceId", "ESB101", "gzip", false)).getJSONObject("data");
        assertThat(plain.getInnerMap()).containsExactlyInAnyOrderEntriesOf(expected);

        // Adding fullData gives the same fields, so they come from the first row either way.
        JSONObject fromTheBareList = eslog("copyLogData", Map.of("traceId", "ESB101", "gzip", false, "fullData", true)).getJSONObject("data");
        assertThat(fromTheBareList.getInnerMap()).containsExactlyInAnyOrderEntriesOf(expected);
    }

    @Test
    void getAvgTimeGivesTheAveragesThenTheFastestAndSlowestTrace() {
        // ESB107 has no requestIn stage time and is left out.
        JSONArray data = eslog("getAvgTime", Map.of("traceIds", List.of("ESB103", "ESB101", "ESB107"))).getJSONArray("data");
        // Row 0 holds the averages over the two remaining traces, ESB103 and ESB101, and rows 1
        // and 2 name the fastest and then the slowest trace.
        assertThat(data.getJSONObject(0).getDoubleValue("avgTotalTime")).isEqualTo(600.0);
        assertThat(data.getJSONObject(0).getDoubleValue("avgReqTime")).isEqualTo(450.0);
        assertThat(data.getJSONObject(0).getDoubleValue("avgRspTime")).isEqualTo(300.0);
        assertThat(data.getJSONObject(1).getString("traceId")).isEqualTo("ESB101");
        assertThat(data.getJSONObject(2).getString("traceId")).isEqualTo("ESB103");
    }

    @Test
    void errorDataKeepsOnlyErrorRowsAndQueryExceptGivesTheErrorMessage() {
        // Of the two weather logs, only ESB102 carries an errorType.
        JSONObject page = eslog("getErrorData", Map.of("abilityEname", "weather")).getJSONObject("data");
        assertThat(traceIds(page.getJSONArray("rows"))).containsExactly("ESB102");
        // Returns the errorMsg of the given trace in resultMessage.
        assertThat(eslog("queryExcept", Map.of("traceId", "ESB102")).getJSONObject("data").getString("resultMessage")).isEqualTo("boom102");
    }

    @Test
    void getExceptionListCountsPerAbilitySortedAndPaged() {
        // By count, map has two abnormal returns (ESB103, ESB104) and weather one program error
        // (ESB102); map's earliest and latest times are the joinTimes of its two logs.
        List<JSONObject> byCount = eslog("getExceptionList", Map.of("errorSortType", "次数降序"))
                .getJSONObject("data").getJSONArray("rows").toJavaList(JSONObject.class);
        assertThat(byCount).extracting(r -> r.getString("abilityEname")).containsExactly("map", "weather");
        assertThat(byCount.get(0)).containsEntry("landingReturnNum", 2).containsEntry("programErrorNum", 0)
                .containsEntry("earliestTime", time(3, 0)).containsEntry("latestTime", time(4, 0));
        assertThat(byCount.get(1)).containsEntry("programErrorNum", 1).containsEntry("landingReturnNum", 0);

        // Sorted by time with one row per page, page two holds map, because weather's error at
        // second 6 is the latest; recordsTotal still counts both abilities.
        JSONObject secondPage = eslog("getExceptionList", Map.of("errorSortType", "时间降序", "pageNo", 2, "pageSize", 1)).getJSONObject("data");
        assertThat(secondPage.getJSONArray("rows").toJavaList(JSONObject.class)).extracting(r -> r.getString("abilityEname")).containsExactly("map");
        assertThat(secondPage.getLongValue("recordsTotal")).isEqualTo(2);
    }

    @Test
    void getExceptionListReadsTheEarliestTimeFromAllTheErrorLogs() throws IOException {
        String errors = "abilityfront-full-logs-errs-" + INDEX_DATE;
        // Twelve logs, seconds 1 to 12: seven program errors, then five abnormal returns. Twelve
        // is more than Elasticsearch's default of ten hits, and the expected earliest time is
        // second 1.
        index(errors, IntStream.rangeClosed(1, 12)
                .mapToObj(second -> log(400 + second, "errs", second, "errorType", second <= 7 ? "程序报错" : "异常返回")).toArray(Map[]::new));
        try {
            JSONObject row = eslog("getExceptionList", Map.of("abilityEname", "errs", "errorSortType", "次数降序"))
                    .getJSONObject("data").getJSONArray("rows").getJSONObject(0);
            assertThat(row).containsEntry("programErrorNum", 7).containsEntry("landingReturnNum", 5)
                    .containsEntry("earliestTime", time(1, 0)).containsEntry("latestTime", time(12, 0));
        } finally {
            deleteIndices(errors);
        }
    }

    @Test
    void getCalculatingTimeListMarksRowsAndAveragesPerAbility() {
        // For map, ESB103 counts as valid and ESB104, seeded without receiveTime, as invalid; the
        // per-ability averages and both counts come back as strings.
        JSONObject data = eslog("getCalculatingTimeList", Map.of("abilityEname", "map")).getJSONObject("data");
        Map<String, String> status = data.getJSONArray("rows").toJavaList(JSONObject.class).stream()
                .collect(java.util.stream.Collectors.toMap(r -> r.getString("esb"), r -> r.getString("status")));
        assertThat(status).containsExactlyInAnyOrderEntriesOf(Map.of("ESB103", "有效", "ESB104", "无效"));
        assertThat(data.getJSONArray("avgTimeMap").getJSONObject(0).getInnerMap()).containsExactlyInAnyOrderEntriesOf(
                Map.of("abilityEname", "map", "reqTime", "800", "rspTime", "200", "effective", "1", "invalid", "1"));
    }

    @Test
    void queryCurlBuildsTheCommandFromTheLoggedRequest() {
        // Built from url, one header per sendHeaderInfo entry and sendMessage as the raw body,
        // joined by backslash-newline continuations.
        assertThat(eslog("queryCurl", Map.of("traceId", "ESB101")).getString("data")).isEqualTo(
                "curl --location --request POST 'http://drop/weather' \\\n--header 'Content-Type: application/json' \\\n"
                        + "--header 'X-Trace: ESB101' \\\n--data-raw '{\"s\":101}'");
        // An empty body has no traceId, and the answer carries a refusal message.
        assertThat(eslog("queryCurl", "{}").getString("message")).isEqualTo("未指定traceId");
    }
}
