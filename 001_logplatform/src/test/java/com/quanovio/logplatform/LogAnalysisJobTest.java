/*
 * Drives the ability-analysis endpoint end to end against a real index and Redis. Before each test
 * it clears the job's lock and progress keys and indexes six of today's traces. A start request is
 * expected to answer "start" at once; the analysis runs in the background, and finishedProgress
 * waits for the lock to disappear before reading the stored result back with a select request. Two
 * apps, two abilities and three hsn values are spread over the traces so that each error category
 * and the default supplier are each hit at least once.
 */
package com.quanovio.logplatform;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;

/** /ability/eslog/abilityAnalysis: today's logs of the portal's abilities, analysed in the background. */
class LogAnalysisJobTest extends ApplicationTestBase {

    /**
     * The Redis key the background job is expected to hold while it runs; the tests poll it to
     * know when the run has ended.
     */
    private static final String LOCK = "test-atp:log-analysis-lock";

    /**
     * The Redis key where the job's progress and results are read from; the running test seeds it
     * by hand.
     */
    private static final String PROGRESS = "test-atp:log-analysis-progress";

    @Autowired
    private StringRedisTemplate redis;

    /** Trace ESB<id> of today's second id % 10, with allTime (id % 10) * 100 + 50 ms. */
    private static Map<String, Object> log(int id, String ability, String app, String hsn, Object... extra) {
        // The list is mutable because the extra pairs are appended to it. Arrays.asList is used
        // for the extras because they carry null values, which List.of would reject. For example,
        // log 303 gets second 3 and allTime "350".
        List<Object> changes = new java.util.ArrayList<>(List.of("providerAppName", app, "hsn", hsn,
                "stageLogTimeStamp", doc("allTime", String.valueOf(id % 10 * 100 + 50))));
        changes.addAll(java.util.Arrays.asList(extra));
        return EsLogJobsTest.log(id, ability, id % 10, changes.toArray());
    }

    @BeforeEach
    void indexTodaysLogs() throws IOException {
        // A lock left behind by an earlier test would make every start answer "running", so both
        // keys are removed first.
        redis.delete(List.of(LOCK, PROGRESS));
        // Removes older indices that match the pattern, so only the six traces indexed below are
        // counted.
        deleteIndices("abilityfront-full-logs-*");
        index("abilityfront-full-logs-" + INDEX_DATE,
                log(301, "anaAbilityA", "appA", "hA"),
                log(302, "anaAbilityA", "appA", ""),
                log(303, "anaAbilityA", "appA", "hA", "errorType", "程序报错", "sendMessage", null),
                log(304, "anaAbilityA", "appA", "hA", "errorType", "程序报错", "recieveMessage", null),
                log(305, "anaAbilityA", "appA", "hA", "errorType", "程序报错", "recieveMessage", null, "respondMessage", "调用超时"),
                log(306, "anaAbilityB", "appB", "hB", "errorType", "异常返回"));
    }

    private JSONObject analysis(Object body) {
        return post("/ability/eslog/abilityAnalysis", body).getJSONObject("data");
    }

    private JSONObject finishedProgress() throws InterruptedException {
        // Polls at most 100 times at 200 ms, about 20 seconds, and stops as soon as the lock key
        // is gone.
        for (int i = 0; i < 100 && Boolean.TRUE.equals(redis.hasKey(LOCK)); i++) {
            Thread.sleep(200);
        }
        // Fails here if the run was still holding the lock when polling gave up.
        assertThat(redis.hasKey(LOCK)).isFalse();
        // With updateAnalysis false, no run is started and the stored progress is returned under
        // status "select".
        JSONObject selected = analysis(Map.of("updateAnalysis", false));
        assertThat(selected.getString("status")).isEqualTo("select");
        return selected.getJSONObject("progress");
    }

    private static JSONObject supplier(JSONObject progress, String app, String ability, String hsn) {
        // Walks the data from app to ability to supplier and returns the first supplier with the
        // given hsn; orElseThrow fails the test if none matches.
        return progress.getJSONArray("data").toJavaList(JSONObject.class).stream()
                .filter(a -> app.equals(a.getString("providerAppName")))
                .flatMap(a -> a.getJSONArray("abilities").toJavaList(JSONObject.class).stream())
                .filter(a -> ability.equals(a.getString("abilityEname")))
                .flatMap(a -> a.getJSONArray("suppliers").toJavaList(JSONObject.class).stream())
                .filter(s -> hsn.equals(s.getString("hsn"))).findFirst().orElseThrow();
    }

    @Test
    void aRunCountsEachAbilitysLogsByAppAbilityAndHsn() throws InterruptedException {
        JSONObject started = analysis(Map.of("updateAnalysis", true));
        assertThat(started.getString("status")).isEqualTo("start");
        assertThat(started.getJSONArray("abilityEnameList").toJavaList(String.class)).containsExactly("anaAbilityA", "anaAbilityB");
        assertThat(started.getString("esIndexInfo")).contains("abilityfront-full-logs-" + INDEX_DATE);
        assertThat(started.getString("esNodeInfo")).contains("disk.total");

        // currentIndex equal to totalCount, both 2, means both abilities were processed.
        JSONObject progress = finishedProgress();
        assertThat(progress.getIntValue("currentIndex")).isEqualTo(2);
        assertThat(progress.getIntValue("totalCount")).isEqualTo(2);

        JSONObject hA = supplier(progress, "appA", "anaAbilityA", "hA");
        // Logs 301, 303, 304 and 305 carry hsn hA, which gives 4. Log 302 has an empty hsn and is
        // counted under "default".
        assertThat(hA.getIntValue("requestCount")).isEqualTo(4);
        assertThat(hA.getJSONObject("normalRequest").getIntValue("normalCount")).isEqualTo(1);
        // Only log 301 is normal; its 150 ms time is expected under the "200.0" bucket.
        assertThat(hA.getJSONObject("normalRequest").getJSONObject("timeDistribution").getInnerMap()).containsEntry("200.0", 1);
        assertThat(hA.getJSONObject("platformError").getIntValue("errorCount")).isEqualTo(1);
        assertThat(hA.getJSONObject("requestError").getIntValue("errorCount")).isEqualTo(1);
        assertThat(hA.getJSONObject("requestTimeoutError").getIntValue("errorCount")).isEqualTo(1);
        // Log 305 is the timeout case, and its trace is at second 5 of today.
        assertThat(hA.getJSONObject("requestTimeoutError").getString("earliestAppearanceTime")).isEqualTo(EsLogJobsTest.time(5, 0));

        assertThat(supplier(progress, "appA", "anaAbilityA", "default").getIntValue("requestCount")).isEqualTo(1);
        JSONObject hB = supplier(progress, "appB", "anaAbilityB", "hB");
        assertThat(hB.getJSONObject("requestFailureReturn").getIntValue("errorCount")).isEqualTo(1);
        // Log 306 took 650 ms, and the test expects it under the "700.0" bucket.
        assertThat(hB.getJSONObject("requestFailureReturn").getJSONObject("timeDistribution").getInnerMap()).containsEntry("700.0", 1);
    }

    @Test
    void aNamedAbilityIsAnalysedAlone() throws InterruptedException {
        // Naming abilityEname limits the run to that one ability, so totalCount is 1 and only appB
        // appears in the data.
        assertThat(analysis(Map.of("updateAnalysis", true, "abilityEname", "anaAbilityB")).getString("status")).isEqualTo("start");
        JSONObject progress = finishedProgress();
        assertThat(progress.getIntValue("totalCount")).isEqualTo(1);
        assertThat(progress.getJSONArray("data").toJavaList(JSONObject.class)).extracting(a -> a.getString("providerAppName")).containsExactly("appB");
    }

    @Test
    void aSecondStartWhileTheLockIsHeldAnswersRunning() {
        // Simulates a run in progress by seeding the lock and a half-done progress record by hand.
        redis.opsForValue().set(LOCK, "running");
        redis.opsForValue().set(PROGRESS, "{\"currentIndex\":1,\"totalCount\":2}");
        JSONObject answer = analysis(Map.of("updateAnalysis", true));
        assertThat(answer.getString("status")).isEqualTo("running");
        assertThat(answer.getJSONObject("progress").getIntValue("currentIndex")).isEqualTo(1);
        // The lock value is unchanged, so a start refused with "running" neither overwrote nor
        // released the held lock.
        assertThat(redis.opsForValue().get(LOCK)).isEqualTo("running");
    }
}
