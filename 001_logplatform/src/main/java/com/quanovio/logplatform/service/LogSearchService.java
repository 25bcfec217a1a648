/*
 * Declares log search and statistics queries that return an untyped RspBO and may throw Exception;
 * three take an AggsReqBO, while the seven-day count and the invocation detail take no arguments.
 */
package com.quanovio.logplatform.service;

import com.quanovio.logplatform.model.req.AggsReqBO;
import com.quanovio.portalcommon.model.bo.RspBO;

public interface LogSearchService {

    RspBO aggsSearch(AggsReqBO queryReqBO) throws Exception;

    /**
     * 结果状态统计(如success fail exception）
     */
    RspBO invokeResutlStats(AggsReqBO queryReqBO) throws Exception;

    /**
     * 日志接口调用统计
     */
    RspBO invokeCountStats(AggsReqBO queryReqBO) throws Exception;

    /**
     * 每日调用量统计（最近七天）
     */
    RspBO invokeCount7Days() throws Exception;

    /**
     * 日志接口调用详情
     */
    RspBO invokeDetail() throws Exception;

}
