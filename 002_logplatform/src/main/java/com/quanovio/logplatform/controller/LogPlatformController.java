/*
 * Exposes the log aggregation features as REST endpoints under /aggs. Each endpoint passes its
 * input straight to LogSearchService and returns the RspBO that the service builds. Two endpoints
 * read a JSON body holding either a raw query or an optional time range, and the seven-day and
 * detail endpoints take no input. The mappings name no HTTP method, so Spring routes requests of
 * any method to them.
 */
package com.quanovio.logplatform.controller;

import com.quanovio.logplatform.model.req.AggsReqBO;
import com.quanovio.logplatform.service.LogSearchService;
import com.quanovio.plugin.base.annotation.BusiResponseBody;
import com.quanovio.portalcommon.model.bo.RspBO;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/aggs")
public class LogPlatformController {

    /**
     * Every endpoint delegates to this service; the controller itself does no validation or
     * shaping.
     */
    @Resource
    LogSearchService logSearchService;

    /**
     * 聚合查询入口
     * @param aggsReqBO 请求体
     * @return 返回数据
     * @throws Exception 异常
     */
    @RequestMapping("/aggsSearch")
    @BusiResponseBody
    public RspBO aggsSearch(@RequestBody AggsReqBO aggsReqBO) throws Exception {
        // The body's json field is forwarded to the platform as the query text.
        return  logSearchService.aggsSearch(aggsReqBO);
    }

    /**
     * 接口调用结果统计
     * @param aggsReqBO 时间段参数，为空时按当天查询
     * @return
     * @throws Exception 时间段参数个数为1或大于2时抛出
     */
    @RequestMapping("/invokeResutlStats")
    @BusiResponseBody
    public RspBO invokeResutlStats(@RequestBody AggsReqBO aggsReqBO) throws Exception {
        return  logSearchService.invokeResutlStats(aggsReqBO);
    }

    /**
     * 接口调用量分组统计
     * @param aggsReqBO 时间段参数
     * @return
     * @throws Exception
     */
    @RequestMapping("/invokeCountStats")
    @BusiResponseBody
    public RspBO invokeCountStats(@RequestBody AggsReqBO aggsReqBO) throws Exception {
        // Uses the same time-range rules as invokeResutlStats: an absent or empty list means
        // today, and otherwise exactly two entries are required.
        return  logSearchService.invokeCountStats(aggsReqBO);
    }

    /**
     * 统计最近七天的接口调用统计
     * @return
     * @throws Exception
     */
    @RequestMapping("/invokeCount7Days")
    @BusiResponseBody
    public RspBO invokeCount7Days() throws Exception {
        // Takes no body; the service works out the seven-day window itself.
        return  logSearchService.invokeCount7Days();
    }

    /**
     * 统计接口详情
     * @return
     * @throws Exception
     */
    @RequestMapping("/invokeDetail")
    @BusiResponseBody
    public RspBO invokeDetail() throws Exception {
        return  logSearchService.invokeDetail();
    }
}
