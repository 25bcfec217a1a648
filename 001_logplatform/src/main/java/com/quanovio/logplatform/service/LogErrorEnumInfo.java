/*
 * Contract with a single no-argument describe method, the same shape as ExceptionTypeInfo.
 */
package com.quanovio.logplatform.service;

public interface LogErrorEnumInfo {
    void describe();
}
