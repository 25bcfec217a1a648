/*
 * Accepts a JSON LogAnalysisQueryReqBo at /eslog/abilityAnalysis under the ability context. It
 * returns the RspBO that LogAnalysisService.abilityAnalysis builds, without wrapping it again.
 */
package com.quanovio.logplatform.controller;

import com.quanovio.logplatform.model.req.LogAnalysisQueryReqBo;
import com.quanovio.logplatform.service.LogAnalysisService;
import com.quanovio.plugin.base.annotation.BusiResponseBody;
import com.quanovio.portalcommon.model.bo.RspBO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <能力日志分析>.<br>
 */
@RestController
@RequestMapping("${ability.context}/eslog")
public class LogAnalysisServiceController {

    @Autowired
    private LogAnalysisService logAnalysisService;

    @PostMapping("/abilityAnalysis")
    @BusiResponseBody
    public RspBO abilityAnalysis(@RequestBody LogAnalysisQueryReqBo logAnalysisQueryReqBo){
        // The service builds the whole response, so it alone decides success or failure.
        return logAnalysisService.abilityAnalysis(logAnalysisQueryReqBo);
    }

}
