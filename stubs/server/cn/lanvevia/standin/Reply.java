package cn.lanvevia.standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

/**
 * Part of the stand-in for the app's server (the real one cannot be had): one answer.
 * API answers have the shape the app reads: {"code":number,"msg":"...","data":...}.
 */
public final class Reply {

    private static final Gson GSON = new Gson();

    final int status;
    final String contentType;
    final byte[] body;

    private Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    /** code 0, msg "ok", data = the object as JSON (a JsonElement, a Map/List or a bean). */
    public static Reply ok(Object data) {
        return api(0, "ok", data);
    }

    /** code 0, msg "ok", no data. */
    public static Reply ok() {
        return api(0, "ok", null);
    }

    /** An error answer: code = the error number the app reads, msg = the text it shows. */
    public static Reply error(int code, String msg) {
        return api(code, msg, null);
    }

    /** {"code":code,"msg":msg,"data":data}; "data" is left out when data is null. */
    public static Reply api(int code, String msg, Object data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        if (data != null) {
            o.add("data", data instanceof JsonElement ? (JsonElement) data : GSON.toJsonTree(data));
        }
        return json(o);
    }

    /** Any JSON, written as it is (for answers of another shape, e.g. the UpYun stand-in). */
    public static Reply json(JsonElement json) {
        return new Reply(200, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    /** An HTML page (doc pages shown in a WebView). */
    public static Reply html(String html) {
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** Plain bytes (files). */
    public static Reply bytes(byte[] data, String contentType) {
        return new Reply(200, contentType, data);
    }

    /** HTTP 404 with a JSON body of the API shape. */
    public static Reply notFound(String path) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 404);
        o.addProperty("msg", "not found: " + path);
        return new Reply(404, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    /** HTTP 500 with a JSON body of the API shape. */
    static Reply failure(String what) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 500);
        o.addProperty("msg", "stand-in error: " + what);
        return new Reply(500, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }
}
