package com.quanovio.logplatform.service;

import com.quanovio.logplatform.model.req.QueryDataReqBO;
import com.quanovio.portalcommon.model.bo.RspBO;

/**
 * Only some methods declare throws Exception. getIndex, the four request/response flow queries,
 * queryCurl and getExceptionLogData do not, so implementations of those cannot throw checked
 * exceptions. getIndex takes the index name apart from the query BO.
 */
public interface LogTransactionService {
    //查询transaction的信息
    public RspBO getIndex(String indexName, QueryDataReqBO queryDataReqBO);

    //查询transaction的请求进入信息
    public RspBO getReqIn(QueryDataReqBO queryDataReqBO);

    //查询transaction的请求流出信息
    public RspBO getReqOut(QueryDataReqBO queryDataReqBO);

    //查询transaction的响应进入信息
    public RspBO getRspIn(QueryDataReqBO queryDataReqBO);

    //查询transaction的响应流出信息
    public RspBO getRspOut(QueryDataReqBO queryDataReqBO);

    //配置日志中数据alter和action查询分析调用时间
    public RspBO calculatingTime(String traceId) throws Exception;

    //查询日志中的各种信息的实现
    public RspBO getLogData(QueryDataReqBO queryDataReqBO) throws Exception;

    //log日志中配置日志的数据查询
    public RspBO copyLogData(QueryDataReqBO queryDataReqBO) throws Exception;

    //获取该业务的平均调用时间
    public RspBO getAvgTime(QueryDataReqBO queryDataReqBO) throws Exception;

    //查询action和alter的调用情况
    public RspBO calculatingTimeList(QueryDataReqBO queryDataReqBO) throws Exception;

    //获取业务的curl模型
    public RspBO queryCurl(QueryDataReqBO queryDataReqBO);

    //异常日志
    RspBO getExceptionLogData(QueryDataReqBO queryDataReqBO);

    //错误数据
    RspBO getErrorData(QueryDataReqBO queryDataReqBO) throws Exception;

    //历史异常
    RspBO queryExcept(QueryDataReqBO queryDataReqBO) throws Exception;

    //拓扑查询
    public RspBO getLogDataForAnalysis(QueryDataReqBO queryDataReqBO) throws Exception;
}
