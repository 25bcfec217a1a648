/*
 * Serializable timing values for one traceId. Lombok still names the capitalised fields' accessors
 * getRspTime and getReqTime.
 */
package com.quanovio.logplatform.model.rsp;

import lombok.Data;

import java.io.Serializable;

/**
 * 平均数的BO对象
 */
@Data
public class GetAvgTimeBO implements Serializable {
    private String traceId;
    private Long bigTotalTime;
    private Long RspTime;
    private Long ReqTime;
}
