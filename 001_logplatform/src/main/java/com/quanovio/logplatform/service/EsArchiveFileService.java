/*
 * Declares three check operations, each reporting its outcome as a String.
 */
package com.quanovio.logplatform.service;

public interface EsArchiveFileService {

    String checkWeek();

    String checkSize();

    String checkFileWeek();
}
