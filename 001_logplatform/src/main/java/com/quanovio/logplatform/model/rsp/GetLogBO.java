/*
 * Serializable response bean for one logged call: the ability and provider, the inbound request
 * and response with their headers, the outbound third-party send and receive with their headers,
 * the URL, the time fields as strings, the error code and the total elapsed time.
 */
package com.quanovio.logplatform.model.rsp;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;

import java.io.Serializable;

/**
 * Lombok generates accessors, equals, hashCode and toString over every field; stageLogTimeStamp
 * starts as an empty JSONObject, so a new instance returns an empty map, not null, until a setter
 * replaces it.
 */
@Data
public class GetLogBO implements Serializable {
    /**
     * 能力英文名
     */
    private String abilityEname;

    /**
     * provider名称
     */
    private String providerAppName;

    /**
     * 加入时间
     */
    private String joinTime;

    /**
     * 业务中心编码
     */
    private String businessCenterCode;

    /**
     * 业务日志id
     */
    private String traceId;

    /**
     * 能力入参
     */
    private String requestMessage;

    /**
     * 能力出参
     */
    private String respondMessage;

    /**
     * 请求第三方参数
     */
    private String sendMessage;

    /**
     * 第三方响应参数
     */
    private String recieveMessage;

    /**
     * 返回时间
     */
    private String respondTime;

    /**
     * 错误code
     */
    private String errorType;

    /**
     * 总耗时
     */
    private Long totalTime;

    /**
     * 第三方业务编号
     */
    private String hsn;

    /**
     * 请求header
     */
    private String requestHeaderInfo;

    /**
     * 发送header
     */
    private String sendHeaderInfo;

    /**
     * 接收header
     */
    private String recieveHeaderInfo;

    /**
     * 响应header
     */
    private String respondHeaderInfo;

    /**
     * 请求url
     */
    private String url;

    /**
     * 阶段日志时间戳
     */
    private JSONObject stageLogTimeStamp = new JSONObject();
}
