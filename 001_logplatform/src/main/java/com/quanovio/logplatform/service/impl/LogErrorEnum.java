/*
 * Two sort orders, count descending and time descending, each carrying the Chinese label that
 * getName returns; both describe bodies are empty.
 */
package com.quanovio.logplatform.service.impl;

import com.quanovio.logplatform.service.LogErrorEnumInfo;

public enum LogErrorEnum implements LogErrorEnumInfo {


    TimesDescend("次数降序") {
        @Override
        public void describe() {
        }
    }, TimeDescend("时间降序") {
        @Override
        public void describe() {
        }
    };

    final String name;

    private LogErrorEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
