/*
 * Contract with a single no-argument describe method, which each ExceptionType constant
 * implements.
 */
package com.quanovio.logplatform.service;

public interface ExceptionTypeInfo {
    void describe();
}
