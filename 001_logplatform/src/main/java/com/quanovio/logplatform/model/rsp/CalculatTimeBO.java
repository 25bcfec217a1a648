/*
 * Holds one call's timing record: ability names, four timestamps kept as strings and three
 * nullable Long durations. Lombok generates the accessors, and equals/hashCode also compare the
 * inherited ReqPage fields.
 */
package com.quanovio.logplatform.model.rsp;

import com.quanovio.portalcommon.model.page.ReqPage;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.io.Serializable;

/**
 * 能力、ESB、传输各个耗时的计算
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class CalculatTimeBO extends ReqPage implements Serializable {
    private String ESB;
    private String abilityName;
    private String abilityEname;
    private String joinTime;
    private String respondTime;
    private String sendTime;
    private String receiveTime;
    private Long totalTime;
    private Long rspTime;
    private Long reqTime;
    /**
     * Starts as a fixed label, so status is never null unless it is set to null.
     */
    private String status = "无效";
}
