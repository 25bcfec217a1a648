/* Stand-in for the maker's plugin library, which is not served: only what the log platform calls. */
package com.quanovio.plugin.base.exception;

/** A business rule refused the request; the message says why. */
public class ZTBusinessException extends RuntimeException {
    public ZTBusinessException(String message) {
        super(message);
    }
}
