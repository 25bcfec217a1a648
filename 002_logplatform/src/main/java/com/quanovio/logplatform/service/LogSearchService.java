/*
 * Contract for the log platform queries that the controller exposes; each method returns an RspBO
 * and may throw on bad input or a failed platform call.
 */
package com.quanovio.logplatform.service;

import com.quanovio.logplatform.model.req.AggsReqBO;
import com.quanovio.portalcommon.model.bo.RspBO;

public interface LogSearchService {

    RspBO aggsSearch(AggsReqBO aggsReqBO) throws Exception;

    RspBO invokeResutlStats(AggsReqBO aggsReqBO) throws Exception;

    RspBO invokeCountStats(AggsReqBO aggsReqBO) throws Exception;

    RspBO invokeCount7Days() throws Exception;

    RspBO invokeDetail() throws Exception;
}
