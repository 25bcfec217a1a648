/*
 * Declares one analysis call that takes a LogAnalysisQueryReqBo and returns its result as a
 * JSONObject wrapped in RspBO.
 */
package com.quanovio.logplatform.service;

import com.alibaba.fastjson.JSONObject;
import com.quanovio.logplatform.model.req.LogAnalysisQueryReqBo;
import com.quanovio.portalcommon.model.bo.RspBO;

public interface LogAnalysisService {
    RspBO<JSONObject> abilityAnalysis(LogAnalysisQueryReqBo queryReqBo);
}
