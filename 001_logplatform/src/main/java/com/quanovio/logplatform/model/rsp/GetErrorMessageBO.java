/*
 * A serializable Lombok bean with one text field for the reply.
 */
package com.quanovio.logplatform.model.rsp;

import lombok.Data;

import java.io.Serializable;

/**
 * 异常信息的出参对象
 */
@Data
public class GetErrorMessageBO implements Serializable {
    private String resultMessage;
}
