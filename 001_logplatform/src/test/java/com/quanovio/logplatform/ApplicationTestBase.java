/*
 * Shared base for the endpoint tests: a Spring Boot context on a random port, a REST template to
 * call it, and an Elasticsearch client to seed and clear indices. Subclasses build documents with
 * doc, load them with index, and read replies with post, which parses any reply body as JSON. The
 * property overrides shrink the archive limits so the tests' tiny indices already count as over
 * size, and they set specific-index abilities used by the log query tests.
 */
package com.quanovio.logplatform;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestHighLevelClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/**
 * The whole program against the stand-in servers of stubs/start.sh, called over HTTP. One context
 * for every test class.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "log.platform.es.index.mapping.specific-indexes.aio=specialAbility,specialEmpty",
        "portal.stub.ability-enames=anaAbilityA,anaAbilityB",
        "log.platform.es.esMaxWeek=1",
        "log.platform.es.fileMaxWeek=1",
        "log.platform.es.indexSize=0.000001",
        "log.platform.es.checkWeekCorn=-",
        "log.platform.es.checkSizeCorn=-",
        "atp.base.key-prefix=test-atp:"})
public abstract class ApplicationTestBase {

    // In ISO year-month-day form, matching the date part of the timestamps the tests build.
    protected static final String TODAY = LocalDate.now().toString();

    // Dotted form that daily index names use as their suffix.
    protected static final String INDEX_DATE = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy.MM.dd"));

    @Autowired
    protected TestRestTemplate rest;

    @Autowired
    protected RestHighLevelClient client;

    /** A document from its keys and values, in turn. */
    protected static Map<String, Object> doc(Object... keysAndValues) {
        // LinkedHashMap keeps the given field order in the serialized JSON; a repeated key
        // overwrites the earlier value.
        Map<String, Object> doc = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // An odd argument count fails here with an index-out-of-bounds error on the last key,
            // and a key that is not a String fails the cast.
            doc.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return doc;
    }

    /** POSTs the JSON body and returns the answer's JSON, whatever its status. */
    protected JSONObject post(String path, Object body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // A String body is sent as-is, so tests can pass literal JSON such as an empty object;
        // anything else is serialized with fastjson.
        String json = body instanceof String ? (String) body : JSON.toJSONString(body);
        // TestRestTemplate does not throw on error statuses, so the body of a failing call is
        // parsed like any other reply.
        return JSON.parseObject(rest.postForObject(path, new HttpEntity<>(json, headers), String.class));
    }

    protected void deleteIndices(String pattern) throws IOException {
        // ignore_unavailable lets the delete succeed when nothing matches, so setup also works on
        // a fresh cluster; the pattern may list several comma-separated names.
        client.getLowLevelClient().performRequest(new Request("DELETE", "/" + pattern + "?ignore_unavailable=true"));
    }

    /** Indexes each document into its index and makes them searchable at once. */
    @SafeVarargs
    protected final void index(String indexName, Map<String, Object>... docs) throws IOException {
        // The bulk body is newline-delimited: an action line naming the index, then the document,
        // each ending with a newline, including the last one.
        StringBuilder bulk = new StringBuilder();
        for (Map<String, Object> doc : docs) {
            bulk.append("{\"index\":{\"_index\":\"").append(indexName).append("\"}}\n").append(JSON.toJSONString(doc)).append('\n');
        }
        // Without refresh, the endpoint's next search could miss the new documents.
        Request request = new Request("POST", "/_bulk?refresh=true");
        request.setJsonEntity(bulk.toString());
        // Failures of individual bulk items do not fail this call; it throws only on an error HTTP
        // status.
        client.getLowLevelClient().performRequest(request);
    }
}
