/*
 * Checks the aggregation endpoints against four request logs: three from today for one ability and
 * one from two days back for another. Each test posts a JSON body through the shared helper and
 * reads the chart or row payload from the answer's data field. The index is wiped and refilled
 * before every test, so documents added inside one test do not carry over into the next.
 */
package com.quanovio.logplatform;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /ability/aggs/...: the service → the log platform stand-in → index log_sjzpyc_ability. */
class AggregationJobsTest extends ApplicationTestBase {

    /**
     * Falls outside the default today-only span but inside the seven-day window, where it lands in
     * the fifth of the seven slots.
     */
    private static final String TWO_DAYS_AGO = LocalDate.now().minusDays(2).toString();

    /**
     * The English name is the given name plus a suffix, and successFlag stays numeric; the detail
     * row later shows it as the text 1.0.
     */
    private static Map<String, Object> log(String traceId, String abilityName, String logType, int successFlag, String time) {
        return doc("traceId", traceId, "abilityName", abilityName, "abilityEname", abilityName + "-en",
                "abilityVersion", "v1", "requestIp", "10.1.1.1", "dropIp", "10.2.2.2", "dropPort", "8081",
                "url", "http://drop/" + traceId, "logType", logType, "successFlag", successFlag, "@timestamp", time);
    }

    @BeforeEach
    void indexLogs() throws IOException {
        // Deleting first keeps these four documents the only ones present when each test starts.
        deleteIndices("log_sjzpyc_ability");
        // Today has three logs, two with successFlag 1 and one with 0, and the incoming log is
        // counted like the outgoing ones; ESB3 is alone on its day.
        index("log_sjzpyc_ability",
                log("ESB1", "天气", "REQUEST_IN", 1, TODAY + "T00:00:01"),
                log("ESB1", "天气", "REQUEST_OUT", 1, TODAY + "T00:00:02"),
                log("ESB2", "天气", "REQUEST_OUT", 0, TODAY + "T00:00:03"),
                log("ESB3", "地图", "REQUEST_OUT", 1, TWO_DAYS_AGO + "T08:00:00"));
    }

    /**
     * Turns the pie payload into a name-to-value map so assertions ignore item order; a repeated
     * name would make toMap throw.
     */
    private static Map<String, Double> pie(JSONObject answer) {
        return answer.getJSONObject("data").getJSONArray("data").toJavaList(JSONObject.class).stream()
                .collect(java.util.stream.Collectors.toMap(m -> m.getString("name"), m -> m.getDouble("value")));
    }

    @Test
    void aggsSearchAnswersWithTheSearchResultAndRefusesAnEmptyQuery() {
        // The json field carries raw Elasticsearch query text; trace ESB1 matches both of its
        // logs, so total hits is 2.
        JSONObject answer = post("/ability/aggs/aggsSearch", Map.of("json", "{\"query\":{\"match\":{\"traceId\":\"ESB1\"}}}"));
        assertThat(answer.getJSONObject("data").getJSONObject("hits").getJSONObject("total").getIntValue("value")).isEqualTo(2);

        // An empty json string is answered with a message instead of an exception, in the same
        // answer shape.
        assertThat(post("/ability/aggs/aggsSearch", Map.of("json", "")).getString("message")).isEqualTo("json不能为空");
    }

    @Test
    void invokeResultStatsCountsSuccessAndFailureInTheSpan() {
        // An empty body falls back to today's span: two successes and one failure, with the older
        // ESB3 left out.
        assertThat(pie(post("/ability/aggs/invokeResutlStats", "{}"))).containsExactlyInAnyOrderEntriesOf(Map.of("成功", 2.0, "失败", 1.0));

        JSONObject older = post("/ability/aggs/invokeResutlStats",
                Map.of("times", List.of(TWO_DAYS_AGO + "T00:00:00", TWO_DAYS_AGO + "T23:59:59")));
        // A zero count is still reported as its own slice.
        assertThat(pie(older)).containsExactlyInAnyOrderEntriesOf(Map.of("成功", 1.0, "失败", 0.0));

        // A times list with a single entry is rejected rather than treated as an open-ended span.
        JSONObject oneTime = post("/ability/aggs/invokeResutlStats", Map.of("times", List.of(TODAY + "T00:00:00")));
        assertThat(oneTime.getString("message")).isEqualTo("时间段参数错误");
    }

    @Test
    void aWholeMinuteEndTimeCountsUpToThatSecondOnly() throws IOException {
        // Two failing logs, one exactly on the hour and one thirty seconds later; the span end
        // below has no fractional part.
        index("log_sjzpyc_ability", log("ESB4", "天气", "REQUEST_OUT", 0, TWO_DAYS_AGO + "T10:00:00.000"),
                log("ESB5", "天气", "REQUEST_OUT", 0, TWO_DAYS_AGO + "T10:00:30.000"));
        Map<String, List<String>> span = Map.of("times", List.of(TWO_DAYS_AGO + "T00:00:00", TWO_DAYS_AGO + "T10:00:00"));
        // With an end of 10:00:00, ESB4 at that exact second counts but ESB5 at 10:00:30 does not,
        // so the end is not widened to the whole minute: one success from ESB3 and one failure
        // from ESB4.
        assertThat(pie(post("/ability/aggs/invokeResutlStats", span))).containsExactlyInAnyOrderEntriesOf(Map.of("成功", 1.0, "失败", 1.0));
        assertThat(post("/ability/aggs/invokeCountStats", span).getJSONObject("data").getJSONArray("data").toJavaList(JSONObject.class))
                .extracting(m -> m.getDouble("value")).containsExactly(1.0, 1.0);
    }

    @Test
    void invokeCountStatsGivesOneBarPerAbility() {
        JSONObject data = post("/ability/aggs/invokeCountStats",
                Map.of("times", List.of(TWO_DAYS_AGO + "T00:00:00", TODAY + "T23:59:59"))).getJSONObject("data");
        // Legend names and bar values line up by index: three logs for the first ability over the
        // three days, and one for the second.
        assertThat(data.getJSONArray("mouduleData").toJavaList(String.class)).containsExactly("天气", "地图");
        assertThat(data.getJSONArray("data").toJavaList(JSONObject.class)).extracting(m -> m.getDouble("value")).containsExactly(3.0, 1.0);
    }

    @Test
    void invokeCount7DaysCountsEveryDayEndingToday() {
        JSONObject data = post("/ability/aggs/invokeCount7Days", "{}").getJSONObject("data");
        List<String> dates = data.getJSONArray("dateData").toJavaList(String.class);
        // The seven dates run oldest first and end today, with no gaps for days that have no logs.
        assertThat(dates).hasSize(7).startsWith(LocalDate.now().minusDays(6).toString()).endsWith(TODAY);
        // The first series follows those dates: ESB3 gives 1 in the fifth slot, and today's three
        // logs give 3 in the last.
        assertThat(data.getJSONArray("data").getJSONObject(0).getJSONArray("data").toJavaList(Double.class))
                .containsExactly(0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 3.0);
    }

    @Test
    void invokeDetailGivesOneRowPerTraceFromItsRequestOutLog() {
        // Four logs collapse to three rows, one per trace, because ESB1's incoming log adds no row
        // of its own.
        List<JSONObject> rows = post("/ability/aggs/invokeDetail", "{}").getJSONArray("data").toJavaList(JSONObject.class);
        assertThat(rows).extracting(r -> r.getString("traceId")).containsExactlyInAnyOrder("ESB1", "ESB2", "ESB3");
        JSONObject first = rows.stream().filter(r -> "ESB1".equals(r.getString("traceId"))).findFirst().orElseThrow();
        // String fields come through as logged, while the numeric success flag comes back as the
        // text 1.0.
        assertThat(first).containsEntry("abilityName", "天气").containsEntry("abilityEname", "天气-en")
                .containsEntry("abilityVersion", "v1").containsEntry("requestIp", "10.1.1.1").containsEntry("dropIp", "10.2.2.2")
                .containsEntry("dropPort", "8081").containsEntry("url", "http://drop/ESB1").containsEntry("successFlag", "1.0");
    }
}
