/*
 * Sends the given map as a form POST through Volley, parses the answer body into one JSONObject
 * while Volley handles the response off the main thread, and passes that object to the listener. A
 * body that cannot be decoded or parsed goes to the error listener as a ParseError.
 */
package cn.lanvevia.org.core;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Volley POST of form parameters whose answer is one JSON object.
 */
public class NormalPostRequest extends Request<JSONObject> {

	/**
	 * Returned as is by getParams, and Volley encodes it as the form body.
	 */
	private final Map<String, String> mMap;
	private final Response.Listener<JSONObject> mListener;

	public NormalPostRequest(String url, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener, Map<String, String> map) {
		super(Method.POST, url, errorListener);
		mListener = listener;
		mMap = map;
	}

	@Override
	protected Map<String, String> getParams() {
		return mMap;
	}

	/**
	 * The body is read as UTF-8 unless the answer names another charset.
	 */
	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
			// The answer's cache headers are kept, so Volley's cache can hold the parsed object.
			return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			// Both failures become a ParseError, so the error listener is called and mListener is
			// not.
			return Response.error(new ParseError(e));
		} catch (JSONException je) {
			return Response.error(new ParseError(je));
		}
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		// Volley calls this on the main thread, and only after a successful parse.
		mListener.onResponse(response);
	}
}
