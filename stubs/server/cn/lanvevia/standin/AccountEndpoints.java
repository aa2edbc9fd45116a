package cn.lanvevia.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.List;

/**
 * Part of the stand-in for the app's server: the account area (account.json). Verification codes
 * are not texted: each is written to the log and kept in the state, object "vcodes" (mobile -> code),
 * until it is used. Routes:
 * <ul>
 * <li>/api/sendVcode (RegisterFragment): mobile, role -> 0 code made; 11101 bad phone, 11102 already registered.</li>
 * <li>/api/loadRegist (RegisterFragment): mobile, vcode, password (MD5), role, device -> 0 account stored;
 * 1101 exists, 1102 bad phone, 1104 password not an MD5, 1105 wrong code.</li>
 * <li>/api/lPW_sendcode (LostPassWordActivity): mobile, role -> 0 code made; 11101 bad phone, 11333 unknown phone.</li>
 * <li>/api/lostPassWord (LostPassWordActivity): mobile, vcode, role, password (MD5) -> 0 password stored;
 * 11333 unknown phone, 11301 wrong code.</li>
 * <li>/api/cPN_sendcode (ChangePhoneNumFragment): id, mobile, role -> 0 code made for the account's own phone or
 * for a phone not registered; 11101 bad phone, 11102 already registered.</li>
 * <li>/api/changePhoneNum (ChangePhoneNumFragment): id, vcode (own phone's code), mobile (new phone), new_vcode,
 * role -> 0 the new phone stored on the account; 11333 unknown id, 11101 bad phone, 11102 already registered,
 * 11301 wrong code.</li>
 * <li>/api/getYIJian (YiJianFragment): id, info, type -> 0 stored in "feedback"; 201003 unknown id or empty info/type.</li>
 * <li>/api/getSystemMessage (SystemMessageActivity): id, page -> data: that uid's "system_messages",
 * newest first, 10 a page {id, type, title, info, time, visited ("2" read, "1" not)}.</li>
 * <li>/api/getSystemMessageVisited: msg_id -> 0, the message marked read.</li>
 * </ul>
 */
public final class AccountEndpoints implements Endpoints {

    private static final String PHONE = "1\\d{10}";
    private static final int PAGE = 10;
    private final SecureRandom random = new SecureRandom();
    private Store store;

    @Override
    public void register(StandInServer server) {
        store = server.store();
        server.route("/api/sendVcode", req -> sendCode(req, true));
        server.route("/api/lPW_sendcode", req -> sendCode(req, false));
        server.route("/api/loadRegist", this::register);
        server.route("/api/lostPassWord", this::resetPassword);
        server.route("/api/cPN_sendcode", req -> sendCode(req,
                !req.param("mobile", "").equals(Store.str(store.accountById(req.param("id")), "mobile"))));
        server.route("/api/changePhoneNum", this::changePhone);
        server.route("/api/getYIJian", this::feedback);
        server.route("/api/getSystemMessage", this::messages);
        server.route("/api/getSystemMessageVisited", this::visited);
    }

    private Reply sendCode(Req req, boolean forRegister) {
        String mobile = req.param("mobile", "");
        if (!mobile.matches(PHONE)) {
            return Reply.error(11101, "手机号码错误");
        }
        boolean known = store.accountByPhone(mobile, req.param("role")) != null;
        if (forRegister && known) {
            return Reply.error(11102, "手机号码已被注册");
        }
        if (!forRegister && !known) {
            return Reply.error(11333, "手机号不存在");
        }
        String code = String.valueOf(100000 + random.nextInt(900000));
        store.object("vcodes").addProperty(mobile, code);
        StandInServer.log("  verification code for " + mobile + ": " + code);
        return Reply.ok();
    }

    /** Whether the code is the one sent to the phone; a right code is used up. */
    private boolean takeCode(String mobile, String code) {
        JsonObject codes = store.object("vcodes");
        if (code == null || !code.equals(Store.str(codes, mobile))) {
            return false;
        }
        codes.remove(mobile);
        return true;
    }

    private Reply register(Req req) {
        String mobile = req.param("mobile", "");
        String role = req.param("role");
        String password = req.param("password", "");
        if (!mobile.matches(PHONE)) {
            return Reply.error(1102, "手机号码不合法");
        }
        if (store.accountByPhone(mobile, role) != null) {
            return Reply.error(1101, "用户名已经存在");
        }
        if (!password.matches("[0-9a-fA-F]{32}")) {
            return Reply.error(1104, "密码不符合规范");
        }
        if (!takeCode(mobile, req.param("vcode"))) {
            return Reply.error(1105, "验证码不正确");
        }
        JsonObject a = new JsonObject();
        a.addProperty("id", store.nextId("accounts"));
        a.addProperty("mobile", mobile);
        a.addProperty("password", password.toLowerCase());
        a.addProperty("role", role);
        a.addProperty("status", "normal");
        a.addProperty("ctime", Store.now());
        a.addProperty("device", req.param("device"));
        for (String f : new String[] {"org_name", "realname", "headimg", "addr"}) {
            a.addProperty(f, "");
        }
        for (String f : new String[] {"auth_org", "auth_site", "auth_boss"}) {
            JsonObject auth = new JsonObject();
            auth.addProperty("state", "0");
            auth.addProperty("str", "未认证");
            a.add(f, auth);
        }
        store.list("accounts").add(a);
        StandInServer.log("  registered " + mobile + " -> uid " + Store.str(a, "id"));
        return Reply.api(0, "注册成功", null);
    }

    private Reply resetPassword(Req req) {
        String mobile = req.param("mobile");
        JsonObject account = store.accountByPhone(mobile, req.param("role"));
        if (account == null) {
            return Reply.error(11333, "手机号尚未注册");
        }
        if (!takeCode(mobile, req.param("vcode"))) {
            return Reply.error(11301, "验证码错误");
        }
        account.addProperty("password", req.param("password", "").toLowerCase());
        return Reply.api(0, "密码修改成功", null);
    }

    private Reply changePhone(Req req) {
        String mobile = req.param("mobile", "");
        JsonObject account = store.accountById(req.param("id"));
        if (account == null) {
            return Reply.error(11333, "账号不存在");
        }
        if (!mobile.matches(PHONE)) {
            return Reply.error(11101, "手机号码错误");
        }
        if (store.accountByPhone(mobile, req.param("role")) != null) {
            return Reply.error(11102, "手机号码已被注册");
        }
        if (!takeCode(Store.str(account, "mobile"), req.param("vcode")) || !takeCode(mobile, req.param("new_vcode"))) {
            return Reply.error(11301, "验证码错误");
        }
        account.addProperty("mobile", mobile);
        StandInServer.log("  uid " + Store.str(account, "id") + " now has phone " + mobile);
        return Reply.api(0, "手机号更换成功", null);
    }

    private Reply feedback(Req req) {
        String info = req.param("info", "").trim();
        String type = req.param("type", "");
        if (store.accountById(req.param("id")) == null || info.isEmpty() || type.isEmpty()) {
            return Reply.error(201003, "添加失败");
        }
        JsonObject f = new JsonObject();
        f.addProperty("id", store.nextId("feedback"));
        f.addProperty("uid", req.param("id"));
        f.addProperty("type", type);
        f.addProperty("info", info);
        f.addProperty("ctime", Store.now());
        store.list("feedback").add(f);
        return Reply.ok();
    }

    private Reply messages(Req req) {
        List<JsonObject> mine = store.findAll("system_messages", "uid", req.param("id"));
        mine.sort((a, b) -> Store.str(b, "time").compareTo(Store.str(a, "time")));
        int page = Math.max(1, Integer.parseInt(req.param("page", "1")));
        JsonArray data = new JsonArray();
        for (int i = (page - 1) * PAGE; i < Math.min(mine.size(), page * PAGE); i++) {
            JsonObject m = mine.get(i).deepCopy();
            m.remove("uid");
            data.add(m);
        }
        return Reply.ok(data);
    }

    private Reply visited(Req req) {
        JsonObject m = store.find("system_messages", "id", req.param("msg_id"));
        if (m == null) {
            return Reply.error(1, "消息不存在");
        }
        m.addProperty("visited", "2");
        return Reply.ok();
    }
}
