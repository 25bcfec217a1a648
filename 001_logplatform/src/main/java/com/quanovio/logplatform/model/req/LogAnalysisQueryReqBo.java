/*
 * Log query request that adds one flag to the paging and filter fields inherited from
 * QueryDataReqBO.
 */
package com.quanovio.logplatform.model.req;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * With callSuper true, equals and hashCode also compare the inherited query fields.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class LogAnalysisQueryReqBo extends QueryDataReqBO {
    private static final long serialVersionUID = 6068680192928447817L;
    /** 更新接口被调用的统计，默认不更新 */
    private Boolean updateAnalysis = false;
}
