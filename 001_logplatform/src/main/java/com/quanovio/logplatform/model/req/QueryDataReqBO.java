/*
 * Request body for log queries. Paging comes from ReqPage, and this class adds filters such as API
 * names, protocols, trace id, hsn, time range and error type, plus flags for gzip, full download
 * and global query.
 */
package com.quanovio.logplatform.model.req;

import com.quanovio.portalcommon.model.page.ReqPage;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.io.Serializable;
import java.util.List;

/**
 * Setting callSuper to true makes equals and hashCode include the inherited paging fields, so two
 * requests that differ only in page are not equal.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class QueryDataReqBO extends ReqPage implements Serializable {
    /**
     * 查询条件json
     */
    private String json;

    /**
     * 逻辑api名称
     */
    private String abilityName;

    /**
     * 逻辑api名称 英文
     */
    private String abilityEname;

    /**
     * 输入协议
     */
    private String inputProtocal;

    /**
     * 输出协议
     */
    private String outputProtocal;

    /**
     * 消息流水号
     */
    private String traceId;

    /**
     * 应用hsn
     */
    private String hsn;

    /**
     * 当前Hsn的时间
     */
    private List<String> times;

    /**
     * 当前Hsn的traceId
     */
    private List<String> traceIds;
    /**
     * 业务中心code
     */
    private String businessCenterCode;
    /**
     * 请求输入报文
     */
    private String requestMessage;
    /**
     * 请求响应报文
     */
    private String respondMessage;
    /**
     * 开始时间
     */
    private String starTime;

    /**
     * 结束时间
     */
    private String endTime;

    /**
     * 错误类型
     */
    private String errorType;
    /**
     * 排序类型
     */
    private String errorSortType;

    /**
     * 是否压缩文件（默认压缩）
     */
    private Boolean gzip = true;

    /**
     * 是否下载全量
     */
    private Boolean fullData = false;

    /**
     * Boxed Boolean: the false default holds only until a setter assigns a value, and the setter
     * also accepts null.
     */
    private Boolean globalQuery = false;
}
