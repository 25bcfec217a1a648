/* Stand-in for the maker's portal-common library, which is not served: only what the log platform calls. */
package com.quanovio.portalcommon.model.bo;

import com.quanovio.portalcommon.constant.CodeMsg;

import java.io.Serializable;

import lombok.Data;

/** Response wrapper: code "0" is success. */
@Data
public class RspBO<T> implements Serializable {
    public static final String SUCCESS = "0";
    public static final String ERROR = "9999";

    private String code;
    private String message;
    private T data;

    public static <T> RspBO<T> success(T data) {
        RspBO<T> rsp = new RspBO<>();
        rsp.setCode(SUCCESS);
        rsp.setMessage("success");
        rsp.setData(data);
        return rsp;
    }

    public static <T> RspBO<T> error(String message) {
        return error(new CodeMsg(ERROR, message), null);
    }

    public static <T> RspBO<T> error(CodeMsg codeMsg, T data) {
        RspBO<T> rsp = new RspBO<>();
        rsp.setCode(codeMsg.getCode());
        rsp.setMessage(codeMsg.getMsg());
        rsp.setData(data);
        return rsp;
    }
}
