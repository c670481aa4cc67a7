package com.valsalor.dvsdk;

/**
 * Unchecked exception thrown by the SDK on wrong use, e.g. init with a non-Activity context.
 */
public class DVException extends RuntimeException {

    public DVException(String message) {
        super(message);
    }
}
