/*
 * Serializable record of one archive entry: a trace id, an integer status, and start and finish
 * times, each paired with a description.
 */
package com.quanovio.logplatform.model.po;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

@Data
public class EsArchiveFilePo implements Serializable {
    private static final long serialVersionUID = 1L;
    //文件名
    private String traceId;
    //状态
    private Integer status;
    //创建时间
    private Date createTime;
    //创建描述
    private String createDescription;
    //归档结束时间
    private Date overTime;
    //归档结束描述
    private String overDescription;
}
