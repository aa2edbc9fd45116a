/*
 * Supplies a callback base whose result is the whole response body read as one string.
 */
package cn.dalnozo.okcallback;

import com.squareup.okhttp.Response;

public abstract class StringCallBack extends OkCallBack<String> {

    @Override
    protected final String convert(Response response) throws Exception {
        return response.body().string();
    }
}
