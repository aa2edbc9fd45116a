package cn.dalnozo.okcallback;

import com.google.gson.Gson;
import com.squareup.okhttp.Response;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Subclasses receive the body parsed by Gson into T. T is read from the subclass's declaration,
 * so it is used as an anonymous subclass: new GsonCallBack&lt;DataResp&lt;X&gt;&gt;() {...}.
 */
public abstract class GsonCallBack<T> extends OkCallBack<T> {

    private static final Gson GSON = new Gson();

    private final Type type = ((ParameterizedType) getClass().getGenericSuperclass())
            .getActualTypeArguments()[0];

    @Override
    protected final T convert(Response response) throws Exception {
        return GSON.fromJson(response.body().string(), type);
    }
}
