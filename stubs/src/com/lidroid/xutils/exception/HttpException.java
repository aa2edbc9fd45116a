/*
 * Stand-in for xUtils' com.lidroid.xutils.exception.HttpException: why a download failed (the
 * HTTP status and message, or the I/O error).
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
    public HttpException(int status, String message) {
        super(status + " " + message);
    }

    public HttpException(Throwable cause) {
        super(cause);
    }
}
