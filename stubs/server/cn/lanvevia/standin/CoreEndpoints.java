package cn.lanvevia.standin;

import com.google.gson.JsonObject;

/**
 * Part of the stand-in for the app's server: the core area (core.json). Routes:
 * <ul>
 * <li>/api/getVersion (SplashActivity): app_type, token -> data {id, app_type, v, ctime, info, app_path};
 * app_path is a file this server serves, given as an absolute URL. The app offers an update when
 * data.v is above its own "1.4.0".</li>
 * <li>/api/Login (LoginFragment, RegisterSuccessActivity): mobile, password (MD5 hex), role, token
 * [, device] -> code 0 with data {id, mobile, role}; 1201 wrong phone/password, 1202 deleted,
 * 1203 frozen, 1204 abnormal account (account "status": normal / deleted / frozen / anything else).</li>
 * <li>/api/getDocAgreement, getDocPay, getDocRights, getDocComment, getDocNorm, getDocAq: HTML pages
 * (HelpWebViewFragment), texts from core.json "docs".</li>
 * </ul>
 */
public final class CoreEndpoints implements Endpoints {

    private static final String[] DOCS = {
            "getDocAgreement", "getDocPay", "getDocRights", "getDocComment", "getDocNorm", "getDocAq"};

    private StandInServer server;
    private Store store;

    @Override
    public void register(StandInServer server) {
        this.server = server;
        this.store = server.store();
        server.route("/api/getVersion", this::version);
        server.route("/api/Login", this::login);
        for (String doc : DOCS) {
            server.route("/api/" + doc, req -> doc(doc));
        }
    }

    private Reply version(Req req) {
        JsonObject v = store.object("version").deepCopy();
        v.addProperty("app_path", server.url(Store.str(v, "app_path")));
        return Reply.ok(v);
    }

    private Reply login(Req req) {
        String mobile = req.param("mobile");
        String password = req.param("password");
        JsonObject account = store.accountByPhone(mobile, req.param("role"));
        if (account == null || password == null || !password.equalsIgnoreCase(Store.str(account, "password"))) {
            StandInServer.log("  login refused: " + mobile + " (role " + req.param("role") + ")");
            return Reply.error(1201, "用户名或密码错误");
        }
        String status = Store.str(account, "status");
        if ("deleted".equals(status)) {
            return Reply.error(1202, "用户已被删除");
        }
        if ("frozen".equals(status)) {
            return Reply.error(1203, "用户已被冻结");
        }
        if (status != null && !"normal".equals(status)) {
            return Reply.error(1204, "用户状态异常");
        }
        JsonObject data = new JsonObject();
        data.addProperty("id", Store.str(account, "id"));
        data.addProperty("mobile", Store.str(account, "mobile"));
        data.addProperty("role", Store.str(account, "role"));
        StandInServer.log("  login ok: " + mobile + " -> uid " + Store.str(account, "id"));
        return Reply.api(0, "登录成功", data);
    }

    private Reply doc(String name) {
        JsonObject d = store.object("docs").getAsJsonObject(name);
        String title = d == null ? name : Store.str(d, "title");
        String body = d == null ? "" : Store.str(d, "body");
        return Reply.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + title + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>");
    }
}
