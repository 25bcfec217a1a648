/*
 * Exception summary for one ability, built with the Lombok builder or either constructor. The
 * primitive counts read 0 when unset, never null.
 */
package com.quanovio.logplatform.model.rsp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 异常日志的出参对象
 **/
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ExceptionLogRspBo {
    private String abilityName;
    private String abilityEname;
    private long programErrorNum;
    private long landingReturnNum;
    private String earliestTime;
    private String latestTime;

}
