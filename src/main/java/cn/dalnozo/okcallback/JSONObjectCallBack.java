package cn.dalnozo.okcallback;

import com.squareup.okhttp.Response;

import org.json.JSONObject;

/**
 * Subclasses receive the body parsed as one JSON object; a body that is not one goes to onError.
 */
public abstract class JSONObjectCallBack extends OkCallBack<JSONObject> {

    @Override
    protected final JSONObject convert(Response response) throws Exception {
        return new JSONObject(response.body().string());
    }
}
