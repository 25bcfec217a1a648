/*
 * Serializable bean pairing a trace id with average total, request and response times.
 */
package com.quanovio.logplatform.model.rsp;

import lombok.Data;

import java.io.Serializable;

@Data
public class GetTimeBO implements Serializable {
    /**
     * Averages are boxed Doubles, so unset values stay null.
     */
    private String traceId;

    /**
     * 总耗时
     */
    private Double avgTotalTime;

    /**
     * req耗时
     */
    private Double avgReqTime;

    /**
     * resp耗时
     */
    private Double avgRspTime;
}
