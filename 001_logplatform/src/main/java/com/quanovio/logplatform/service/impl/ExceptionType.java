/*
 * Lists two exception categories, each with a Chinese display label read through getName, and
 * gives every constant an empty describe.
 */
package com.quanovio.logplatform.service.impl;

import com.quanovio.logplatform.service.ExceptionTypeInfo;

public enum ExceptionType implements ExceptionTypeInfo {
    /**
     * 程序报错
     */
    ProgramException("程序报错") {
        @Override
        public void describe() {}
    },
    /**
     * 异常返回
     */
    AbnormalLand("异常返回") {
        @Override
        public void describe() {}
    };
    /**
     * Display label, separate from the enum constant's own name().
     */
    final String name;

    ExceptionType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
