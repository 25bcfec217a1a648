/*
 * Serves aggregation and invocation statistics over POST under the ability context plus /aggs,
 * handing each call to LogSearchService and returning its RspBO unchanged. The first three
 * endpoints take an AggsReqBO body. The 7-day count and detail endpoints take none, so any filter
 * they apply is decided in the service.
 */
package com.quanovio.logplatform.controller;

import com.quanovio.logplatform.model.req.AggsReqBO;
import com.quanovio.logplatform.service.LogSearchService;
import com.quanovio.plugin.base.annotation.BusiResponseBody;
import com.quanovio.portalcommon.model.bo.RspBO;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("${ability.context}/aggs")
public class LogPlatformController {

    @Resource
    LogSearchService logSearchService;

    @PostMapping("/aggsSearch")
    @BusiResponseBody
    public RspBO aggsSearch(@RequestBody AggsReqBO aggsReqBO) throws Exception {
        return logSearchService.aggsSearch(aggsReqBO);
    }

    @PostMapping("/invokeResutlStats")
    @BusiResponseBody
    public RspBO invokeResutlStats(@RequestBody AggsReqBO aggsReqBO) throws Exception {
        return logSearchService.invokeResutlStats(aggsReqBO);
    }

    @PostMapping("/invokeCountStats")
    @BusiResponseBody
    public RspBO invokeCountStats(@RequestBody AggsReqBO aggsReqBO) throws Exception {
        return logSearchService.invokeCountStats(aggsReqBO);
    }

    @PostMapping("/invokeCount7Days")
    @BusiResponseBody
    public RspBO invokeCount7Days() throws Exception {
        return logSearchService.invokeCount7Days();
    }

    @PostMapping("/invokeDetail")
    @BusiResponseBody
    public RspBO invokeDetail() throws Exception {
        return logSearchService.invokeDetail();
    }


}
