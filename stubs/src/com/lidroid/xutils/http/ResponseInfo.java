/*
 * Stand-in for xUtils' com.lidroid.xutils.http.ResponseInfo: what a finished request gave (for a
 * download, the written file).
 */
package com.lidroid.xutils.http;

public class ResponseInfo<T> {
    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
