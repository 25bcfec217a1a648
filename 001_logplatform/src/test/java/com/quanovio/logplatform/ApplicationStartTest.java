/*
 * Smoke test: the context starts against the configured servers, and one endpoint answers with
 * code 0 and the two error sort labels in their declared order.
 */
package com.quanovio.logplatform;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

class ApplicationStartTest extends ApplicationTestBase {

    @Test
    void startsAgainstTheServersAndListsTheErrorSortTypes() {
        JSONObject answer = post("/ability/eslog/errorSortType", "{}");
        assertThat(answer.getString("code")).isEqualTo("0");
        assertThat(answer.getJSONArray("data").toJavaList(JSONObject.class))
                .extracting(label -> label.getString("label")).containsExactly("次数降序", "时间降序");
    }
}
