/*
 * Runs the three archive routes against seeded indices, stored objects and table rows, then checks
 * what each run removed, wrote and recorded. Every test starts with an empty table, no objects
 * under ability/, and none of the five index families. An archive key is ability/, the ability's
 * English name, the source index name joined to the run's trace_id, and then a file named after
 * the smallest and largest trace number it holds. A row with status 2 blocks every route.
 */
package com.quanovio.logplatform;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quanovio.logplatform.util.OssUtils;
import com.quanovio.plugin.file.oss.OssConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The archive jobs with esMaxWeek 1, fileMaxWeek 1 and indexSize 0.000001 GB: Elasticsearch, the
 * s3proxy bucket and the es_archive_file table are read back after each run.
 */
class ArchiveJobsTest extends ApplicationTestBase {

    /**
     * Wildcards for the five index families these tests seed, wiped between tests.
     */
    private static final String ARCHIVE_PATTERNS = "abilityfront-reqin-logs-*,abilityfront-rspin-logs-*,"
            + "abilityfront-reqout-logs-*,abilityfront-rspout-logs-*,abilityfront-exception-logs-*";

    @Autowired
    private JdbcTemplate jdbc;

    @Autowired
    private OssConfig ossConfig;

    @BeforeEach
    void clear() throws IOException {
        // A leftover row would show up in rows(), and a leftover status 2 row would block every
        // run.
        jdbc.update("DELETE FROM es_archive_file");
        // Lists every key under ability/ and deletes them one by one; an empty listing makes this
        // a no-op.
        OssUtils.deleteFiles(OssUtils.listFileObjects("ability/", ossConfig), ossConfig);
        deleteIndices(ARCHIVE_PATTERNS);
    }

    /**
     * Only the trace, the English ability name and joinTime are set; the ability name becomes the
     * first folder of the archive key.
     */
    private static Map<String, Object> log(String traceId, String abilityEname) {
        return doc("traceId", traceId, "abilityEname", abilityEname, "joinTime", TODAY + " 00:00:01.000");
    }

    /**
     * With h=i the reply is just index names, one per line, sorted by s=index.
     */
    private List<String> indices(String pattern) throws IOException {
        String names = EntityUtils.toString(client.getLowLevelClient()
                .performRequest(new Request("GET", "/_cat/indices/" + pattern + "?h=i&s=index")).getEntity());
        // With no matching index the reply is empty, so trimming and dropping blank lines gives an
        // empty list instead of one blank name.
        return Arrays.stream(names.trim().split("\n")).filter(n -> !n.isEmpty()).collect(Collectors.toList());
    }

    private List<String> objects() {
        return OssUtils.listFileObjects("ability/", ossConfig);
    }

    private void upload(String key) throws IOException {
        // Splits after the last slash so the folder part keeps its trailing slash, because the
        // upload joins path and name with nothing in between; for example, the folder ends in -a/
        // and the name is ESB1ToESB1.json.
        int slash = key.lastIndexOf('/') + 1;
        // Each object holds an empty JSON array, since only the keys matter to the file job.
        OssUtils.uploadFileByInputStream(key.substring(0, slash), key.substring(slash),
                new ByteArrayInputStream("[]".getBytes(StandardCharsets.UTF_8)), ossConfig);
    }

    private List<Map<String, Object>> rows() {
        // Reads back only the columns the assertions check.
        return jdbc.queryForList("SELECT trace_id, status, over_description FROM es_archive_file");
    }

    @Test
    void checkWeekArchivesTheOldestIndicesThenPrunesOldDirectories() throws IOException {
        // Three daily indices of one family: the two oldest hold two logs each, and the newest
        // holds one.
        index("abilityfront-reqin-logs-2026.12.01", log("ESB11", "arcA"), log("ESB10", "arcA"));
        index("abilityfront-reqin-logs-2026.12.02", log("ESB21", "arcA"), log("ESB9", "arcA"));
        index("abilityfront-reqin-logs-2026.12.03", log("ESB30", "arcA"));

        // Routes are reached both with and without the /ability prefix across these tests.
        assertThat(post("/esArchiveFile/checkWeek", "{}").getString("data")).isEqualTo("执行归档成功");

        // After one run only the newest index remains, and only the second-oldest index's
        // directory is left in storage, so the oldest one was pruned in the same run.
        assertThat(indices("abilityfront-reqin-logs-*")).containsExactly("abilityfront-reqin-logs-2026.12.03");
        List<Map<String, Object>> rows = rows();
        // The whole run is recorded as one row, whose trace_id also names the archive directory.
        assertThat(rows).hasSize(1);
        assertThat(rows.get(0)).containsEntry("status", 0);
        // The file name uses the smallest and largest trace numbers, ESB9 and ESB21, even though
        // ESB21 sorts first as text.
        String key = "ability/arcA/abilityfront-reqin-logs-2026.12.02-" + rows.get(0).get("trace_id") + "/ESB9ToESB21.json";
        assertThat(objects()).containsExactly(key);
        // Fetched over plain HTTP as endpoint, bucket and key, matching the client's path-style
        // addressing.
        String stored = rest.getForObject(ossConfig.getEndpoint() + "/" + ossConfig.getBucketName() + "/" + key, String.class);
        // The file holds that index's documents as a JSON array.
        assertThat(JSON.parseArray(stored, JSONObject.class)).extracting(d -> d.getString("traceId")).containsExactlyInAnyOrder("ESB21", "ESB9");

        // With one index left, a second run has nothing to archive, skips the file scan and adds
        // no row.
        assertThat(post("/esArchiveFile/checkWeek", "{}").getString("data")).isEqualTo("无es索引归档，无需执行文件扫描操作");
        assertThat(rows()).hasSize(1);
    }

    @Test
    void checkSizeArchivesTheOldestIndexOfAnOversizedPattern() throws IOException {
        // Before any index of the family exists, the size check reports that nothing needs doing
        // and records no row.
        assertThat(post("/ability/esArchiveFile/checkSize", "{}").getString("data")).isEqualTo("无需执行归档操作");
        assertThat(rows()).isEmpty();

        // Two one-document indices already pass the tiny size limit, so the older one is archived
        // and deleted.
        index("abilityfront-rspin-logs-2026.12.01", log("ESB1", "arcB"));
        index("abilityfront-rspin-logs-2026.12.02", log("ESB2", "arcB"));
        assertThat(post("/ability/esArchiveFile/checkSize", "{}").getString("data")).isEqualTo("执行归档成功");

        assertThat(indices("abilityfront-rspin-logs-*")).containsExactly("abilityfront-rspin-logs-2026.12.02");
        assertThat(rows()).singleElement().satisfies(row -> {
            assertThat(row).containsEntry("status", 0);
            // A single document gives a file named from and to the same trace.
            assertThat(objects()).containsExactly("ability/arcB/abilityfront-rspin-logs-2026.12.01-" + row.get("trace_id") + "/ESB1ToESB1.json");
        });
    }

    @Test
    void checkFileWeekDeletesTheDirectoriesBeyondFileMaxWeekAndRecordsIt() throws IOException {
        // Two files in one older directory and one in a newer directory; pruning removes whole
        // directories.
        upload("ability/arcC/abilityfront-exception-logs-2026.12.01-a/ESB1ToESB1.json");
        upload("ability/arcC/abilityfront-exception-logs-2026.12.01-a/ESB3ToESB3.json");
        upload("ability/arcC/abilityfront-exception-logs-2026.12.02-b/ESB2ToESB2.json");

        // The reply counts files rather than directories: the two in the older directory.
        assertThat(post("/esArchiveFile/checkFileWeek", "{}").getString("data")).startsWith("手动执行OSS文件扫描后，共删除文件2个");

        assertThat(objects()).containsExactly("ability/arcC/abilityfront-exception-logs-2026.12.02-b/ESB2ToESB2.json");
        assertThat(rows()).singleElement().satisfies(row -> {
            assertThat(row).containsEntry("status", 0);
            // The same deletion count is stored in the row's description.
            assertThat((String) row.get("over_description")).contains("共删除文件2个");
        });
    }

    @Test
    void everyRunRefusesWhileARunIsRecordedAsRunning() throws IOException {
        // A status 2 row is inserted directly, and every route checks for one before doing any
        // work.
        jdbc.update("INSERT INTO es_archive_file (trace_id, status) VALUES (?, ?)", "still-running", 2);
        index("abilityfront-reqout-logs-2026.12.01", log("ESB1", "arcD"));
        index("abilityfront-reqout-logs-2026.12.02", log("ESB2", "arcD"));

        // For all three routes the refusal quotes the trace_id of the recorded row.
        for (String route : List.of("checkWeek", "checkSize", "checkFileWeek")) {
            assertThat(post("/ability/esArchiveFile/" + route, "{}").getString("message"))
                    .startsWith("在执行周数归档时，发现有正在执行归档的数据").contains("still-running");
        }
        // Both indices and the single seeded row are untouched, so the refusal comes before any
        // work.
        assertThat(indices("abilityfront-reqout-logs-*")).hasSize(2);
        assertThat(rows()).hasSize(1);
    }
}
