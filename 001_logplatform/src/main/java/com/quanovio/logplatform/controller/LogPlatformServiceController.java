/*
 * Serves the /eslog query endpoints for traced calls. Most handlers take a QueryDataReqBO body and
 * return the RspBO built by LogTransactionService unchanged. Two flag endpoints echo configuration
 * booleans, and two label endpoints build lists straight from enum constants. The injected service
 * is the only state the query handlers share, and the flags stay fixed once they are injected.
 */
package com.quanovio.logplatform.controller;

import com.quanovio.logplatform.model.req.QueryDataReqBO;
import com.quanovio.logplatform.service.LogTransactionService;
import com.quanovio.logplatform.service.impl.ExceptionType;
import com.quanovio.logplatform.service.impl.LogErrorEnum;
import com.quanovio.plugin.base.annotation.BusiResponseBody;
import com.quanovio.portalcommon.model.bo.RspBO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <查询es调用链的数据>.<br>
 */
@RestController
@RequestMapping("${ability.context}/eslog")
public class LogPlatformServiceController {

    /**
     * Used only by getIndexData and getReqIn to log the incoming request.
     */
    private static final Logger logger = LogManager.getLogger(LogPlatformServiceController.class);

    @Autowired
    LogTransactionService logTransactionService;

    /**
     * Reports false unless the property is set.
     */
    @Value("${log.platform.es.ability.use:false}")
    private boolean abilityLogUse;

    /**
     * Also reports false unless its property is set.
     */
    @Value("${log.platform.es.abnormal.use:false}")
    private boolean abnormalStatisticsLogUse;

    /**
     * <获取"es.ability.use" , boolean值返回前台>.<br>
     *
     * @param queryDataReqBO
     */
    @PostMapping("/getAbilityLogUse")
    @BusiResponseBody
    public RspBO getAbilityLogUse(@RequestBody QueryDataReqBO queryDataReqBO) throws Exception {
        // @RequestBody still requires a body, but its content is ignored; the reply depends only
        // on the injected flag.
        return RspBO.success(abilityLogUse);
    }

    /**
     * <获取"es.abnormal.use" , boolean值返回前台>.<br>
     *
     * @param queryDataReqBO
     */
    @PostMapping("/getAbnormalLogUse")
    @BusiResponseBody
    public RspBO getAbnormalLogUse(@RequestBody QueryDataReqBO queryDataReqBO) throws Exception {
        // Same pattern as getAbilityLogUse, returning the abnormal-statistics flag.
        return RspBO.success(abnormalStatisticsLogUse);
    }

    /**
     * 查询es调用链状态的数据
     *
     * @param queryDataReqBO 请求参数
     * @return 调用数据集合
     */
    @PostMapping("/getIndexData")
    @BusiResponseBody
    public RspBO getIndexData(@RequestBody QueryDataReqBO queryDataReqBO) throws Exception {
        logger.info(queryDataReqBO);
        // The index pattern ability-* is fixed here, so the query covers every index whose name
        // starts with ability- and the request cannot choose another.
        return logTransactionService.getIndex("ability-*", queryDataReqBO);
    }

    /**
     * Cross-origin calls from any origin are allowed for this endpoint, and browsers may cache the
     * preflight result for 3600 seconds.
     */
    @CrossOrigin(origins = "*", maxAge = 3600)
    @PostMapping("/getReqIn")
    @BusiResponseBody
    public RspBO getReqIn(@RequestBody QueryDataReqBO queryDataReqBO) throws Exception {
        logger.info(queryDataReqBO);
        // The request is logged before delegation, so it is recorded even if the service throws.
        return logTransactionService.getReqIn(queryDataReqBO);
    }

    @PostMapping("/getReqOut")
    @BusiResponseBody
    public RspBO getReqOut(@RequestBody QueryDataReqBO queryDataReqBO) throws Exception {
        return logTransactionService.getReqOut(queryDataReqBO);
    }

    @PostMapping("/getRspIn")
    @BusiResponseBody
    public RspBO getRspIn(@RequestBody QueryDataReqBO queryDataReqBO) throws Exception {
        return logTransactionService.getRspIn(queryDataReqBO);
    }

    @PostMapping("/getRspOut")
    @BusiResponseBody
    public RspBO getRspOut(@RequestBody QueryDataReqBO queryDataReqBO) throws Exception {
        return logTransactionService.getRspOut(queryDataReqBO);
    }

    @PostMapping("/getCalculatingTime")
    @BusiResponseBody
    public RspBO getCalculatingTime(@RequestBody QueryDataReqBO queryDataReqBO) throws Exception {
        // Only the traceId is passed on; no other field of the request is read.
        return logTransactionService.calculatingTime(queryDataReqBO.getTraceId());
    }

    @PostMapping("/getLogData")
    @BusiResponseBody
    public RspBO getLogData(@RequestBody QueryDataReqBO queryDataReqBO) throws Exception {
        return logTransactionService.getLogData(queryDataReqBO);
    }


    @PostMapping("/copyLogData")
    @BusiResponseBody
    public RspBO copyLogData(@RequestBody QueryDataReqBO queryDataReqBO) throws Exception {
        return logTransactionService.copyLogData(queryDataReqBO);
    }

    @PostMapping("getAvgTime")
    @BusiResponseBody
    public RspBO getAvgTime(@RequestBody QueryDataReqBO queryDataReqBO) throws Exception {
        return logTransactionService.getAvgTime(queryDataReqBO);
    }


    /**
     * 查询错误日志
     *
     * @param queryDataReqBO
     */
    @PostMapping("/getErrorData")
    @BusiResponseBody
    public RspBO getErrorData(@RequestBody QueryDataReqBO queryDataReqBO) throws Exception {
        return logTransactionService.getErrorData(queryDataReqBO);
    }

    @PostMapping("/queryExcept")
    @BusiResponseBody
    public RspBO queryExcept(@RequestBody QueryDataReqBO queryDataReqBO) throws Exception {
        return logTransactionService.queryExcept(queryDataReqBO);
    }

    @PostMapping("/getExceptionList")
    @BusiResponseBody
    public RspBO getExceptionList(@RequestBody QueryDataReqBO queryDataReqBO){
        // Routed to the service's getExceptionLogData, whose name differs from the endpoint's.
        return logTransactionService.getExceptionLogData(queryDataReqBO);
    }

    @PostMapping("/errorSortType")
    @BusiResponseBody
    public RspBO errorSortType(){
        // Each enum constant becomes one map with a single label key holding its name, in
        // declaration order. For example, three constants give a list of three maps of the form
        // {label: name}.
        LogErrorEnum[] logErrorEnums = LogErrorEnum.values();
        List<Object> list = new ArrayList<>();
        for(LogErrorEnum v : logErrorEnums){
            Map<String,Object> map = new HashMap<>();
            map.put("label",v.getName());
            list.add(map);
        }
        return RspBO.success(list);
    }

    @PostMapping("/exceptionType")
    @BusiResponseBody
    public RspBO exceptionType(){
        // Built the same way as errorSortType, from the ExceptionType constants.
        ExceptionType[] exceptionTypes = ExceptionType.values();
        List<Object> list = new ArrayList<>();
        for(ExceptionType v : exceptionTypes){
            Map<String,Object> map = new HashMap<>();
            map.put("label",v.getName());
            list.add(map);
        }
        return RspBO.success(list);
    }

    /**
     * 获取调用耗时
     *
     * @param queryDataReqBO
     */
    @CrossOrigin(origins = "*", maxAge = 3600)
    @PostMapping("/getCalculatingTimeList")
    @BusiResponseBody
    public RspBO getCalculatingTimeList(@RequestBody QueryDataReqBO queryDataReqBO) throws Exception {
        // Also open to any origin, like getReqIn.
        return logTransactionService.calculatingTimeList(queryDataReqBO);
    }

    @PostMapping("/queryCurl")
    @BusiResponseBody
    public RspBO queryCurl(@RequestBody QueryDataReqBO queryDataReqBO){
        // The handler declares no checked exceptions, so the compiler accepts it only if
        // LogTransactionService.queryCurl declares none.
        return logTransactionService.queryCurl(queryDataReqBO);
    }


}
