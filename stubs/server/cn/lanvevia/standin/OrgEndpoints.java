package cn.lanvevia.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.List;

/**
 * Part of the stand-in for the app's server: the institution's own data (org.json; the info fields
 * and the three certifications live on its record in core.json "accounts"). Routes:
 * <ul>
 * <li>/api/orgEditUrl (OrgInfoFragment): id -> data OrgInfo; exper, album_num, teacher_num are the
 * counts of its experiences, pictures and teachers; 1 unknown id.</li>
 * <li>/api/getUpDateOrg: id, type, value. org_name / linkman (not empty), campus_num (digits),
 * found_time (yyyy-MM-dd), headimg (JSON array, one base64 picture, stored), videoSource (UpYunResp
 * JSON, "{}" removes it) -> 0; 203002 unknown id or type, or a value that fails its check.</li>
 * <li>/api/getUpdataArea: id, place, locateAddr, province, city, county, x, y -> 0, place stored as
 * the account's "addr"; 203006 unknown id or empty place.</li>
 * <li>/api/getExper: id -> data [{id, stime, etime, ctime, time, delimiter, info}] by start date.
 * /api/getAddExper (id = uid) 121001, /api/getExperUpDate (id = record) 124001: stime, etime
 * (yyyy-MM-dd, start not after end), info (1-100 chars). /api/getDeleteExper: id, ids -> 112001 not its record.</li>
 * <li>/api/getAlbumSelectUrl: id -> data [{id, path}]. /api/getAlbumAddUrl: id, pics (JSON array of
 * base64 pictures) -> data = the added [{id, path}]. /api/getAlbumDeleteUrl: ids -> 0; 1 unknown.</li>
 * <li>/api/getAuthAuditUrl: uid, type (11 owner = auth_boss, 12 institution = auth_org, 13 site =
 * auth_site) -> data {state, state_str, images, comment, user_name, cardid}. /api/getAuthorUrl: id,
 * type, value ({"boss","cardID","pics":[3]} for 11, {"pics":[1]} for 12, 13) -> code "0" (a string,
 * as FuzerenFragment reads it), state "1" 审核中; 301001 already under review or approved, 301002 a
 * missing field. Nothing here approves: state "3" comes from the data file.</li>
 * <li>/api/getTeacherResource (TeacherResourceFragment): id -> data {org_id, teacher_num, list}.</li>
 * </ul>
 */
public final class OrgEndpoints implements Endpoints {

    private StandInServer server;
    private Store store;

    @Override
    public void register(StandInServer server) {
        this.server = server;
        this.store = server.store();
        server.route("/api/orgEditUrl", this::info);
        server.route("/api/getUpDateOrg", this::update);
        server.route("/api/getUpdataArea", this::area);
        server.route("/api/getExper", this::experiences);
        server.route("/api/getAddExper", req -> saveExperience(req, true));
        server.route("/api/getExperUpDate", req -> saveExperience(req, false));
        server.route("/api/getDeleteExper", this::deleteExperience);
        server.route("/api/getAlbumSelectUrl", req -> Reply.ok(photos(store.findAll("album", "uid", req.param("id")))));
        server.route("/api/getAlbumAddUrl", this::addPhotos);
        server.route("/api/getAlbumDeleteUrl", this::deletePhoto);
        server.route("/api/getAuthAuditUrl", this::authState);
        server.route("/api/getAuthorUrl", this::authSubmit);
        server.route("/api/getTeacherResource", this::teachers);
    }

    private Reply info(Req req) {
        JsonObject a = store.accountById(req.param("id"));
        if (a == null) {
            return Reply.error(1, "机构不存在");
        }
        String uid = Store.str(a, "id");
        JsonObject o = new JsonObject();
        o.addProperty("id", uid);
        o.addProperty("headimg", server.url(Store.str(a, "headimg")));
        for (String f : new String[]{"org_name", "linkman", "mobile", "found_time", "campus_num", "teachLocateAddr",
                "teach_major", "teach_time"}) {
            o.addProperty(f, orEmpty(a, f));
        }
        o.addProperty("teach_addr", orEmpty(a, "addr"));
        o.addProperty("exper", String.valueOf(store.findAll("experiences", "uid", uid).size()));
        o.addProperty("album_num", String.valueOf(store.findAll("album", "uid", uid).size()));
        o.addProperty("teacher_num", String.valueOf(store.findAll("teachers", "org_id", uid).size()));
        if (a.has("videoSource")) {
            o.add("videoSource", a.get("videoSource"));
        }
        for (String f : new String[]{"auth_boss", "auth_org", "auth_site"}) {
            JsonObject s = auth(a, f);
            JsonObject shown = new JsonObject();
            shown.addProperty("state", Store.str(s, "state"));
            shown.addProperty("str", Store.str(s, "str"));
            o.add(f, shown);
        }
        return Reply.ok(o);
    }

    private Reply update(Req req) throws Exception {
        JsonObject a = store.accountById(req.param("id"));
        String type = req.param("type", "");
        String value = req.param("value", "").trim();
        if (a == null) {
            return Reply.error(203002, "机构不存在");
        }
        switch (type) {
            case "org_name":
            case "linkman":
                if (value.isEmpty()) {
                    return Reply.error(203002, "内容不能为空");
                }
                a.addProperty(type, value);
                break;
            case "campus_num":
                if (!value.matches("\\d{1,3}")) {
                    return Reply.error(203002, "校区数量应为数字");
                }
                a.addProperty(type, value);
                break;
            case "found_time":
                if (!isDate(value)) {
                    return Reply.error(203002, "日期格式错误");
                }
                a.addProperty(type, value);
                break;
            case "headimg": {
                JsonArray pics = array(value);
                if (pics == null || pics.size() != 1) {
                    return Reply.error(203002, "请上传一张图片");
                }
                a.addProperty("headimg", server.saveBase64(pics.get(0).getAsString(), "jpg"));
                break;
            }
            case "videoSource": {
                JsonObject video = JsonParser.parseString(value.isEmpty() ? "{}" : value).getAsJsonObject();
                if (video.size() == 0) {
                    a.remove("videoSource");
                } else if (Store.str(video, "url") == null) {
                    return Reply.error(203002, "视频地址为空");
                } else {
                    a.add("videoSource", video);
                }
                break;
            }
            default:
                return Reply.error(203002, "未知的修改类型");
        }
        return Reply.ok();
    }

    private Reply area(Req req) {
        JsonObject a = store.accountById(req.param("id"));
        String place = req.param("place", "").trim();
        if (a == null || place.isEmpty()) {
            return Reply.error(203006, "地址不能为空");
        }
        a.addProperty("addr", place);
        a.addProperty("teachLocateAddr", req.param("locateAddr", ""));
        for (String f : new String[]{"province", "city", "county", "x", "y"}) {
            a.addProperty(f, req.param(f, ""));
        }
        return Reply.ok();
    }

    private Reply experiences(Req req) {
        List<JsonObject> list = store.findAll("experiences", "uid", req.param("id"));
        list.sort(Comparator.comparing(e -> Store.str(e, "stime")));
        JsonArray data = new JsonArray();
        for (JsonObject e : list) {
            JsonObject o = e.deepCopy();
            o.remove("uid");
            o.addProperty("time", Store.str(e, "stime") + " 至 " + Store.str(e, "etime"));
            o.addProperty("delimiter", "至");
            data.add(o);
        }
        return Reply.ok(data);
    }

    private Reply saveExperience(Req req, boolean add) {
        int error = add ? 121001 : 124001;
        String stime = req.param("stime", "");
        String etime = req.param("etime", "");
        String info = req.param("info", "").trim();
        JsonObject e = add ? null : store.find("experiences", "id", req.param("id"));
        if (add ? store.accountById(req.param("id")) == null : e == null) {
            return Reply.error(error, "记录不存在");
        }
        if (!isDate(stime) || !isDate(etime) || stime.compareTo(etime) > 0) {
            return Reply.error(error, "开始时间不能晚于结束时间");
        }
        if (info.isEmpty() || info.length() > 100) {
            return Reply.error(error, "经历内容应为1到100个字");
        }
        if (add) {
            e = new JsonObject();
            e.addProperty("id", store.nextId("experiences"));
            e.addProperty("uid", req.param("id"));
            e.addProperty("ctime", Store.now());
            store.list("experiences").add(e);
        }
        e.addProperty("stime", stime);
        e.addProperty("etime", etime);
        e.addProperty("info", info);
        return Reply.ok();
    }

    private Reply deleteExperience(Req req) {
        JsonObject e = store.find("experiences", "id", req.param("ids"));
        if (e == null || !Store.str(e, "uid").equals(req.param("id"))) {
            return Reply.error(112001, "删除失败");
        }
        store.list("experiences").remove(e);
        return Reply.ok();
    }

    private Reply addPhotos(Req req) throws Exception {
        JsonArray pics = array(req.param("pics", ""));
        if (store.accountById(req.param("id")) == null || pics == null || pics.size() == 0) {
            return Reply.error(1, "请选择图片");
        }
        JsonArray added = new JsonArray();
        for (JsonElement pic : pics) {
            JsonObject p = new JsonObject();
            p.addProperty("id", store.nextId("album"));
            p.addProperty("uid", req.param("id"));
            p.addProperty("path", server.saveBase64(pic.getAsString(), "jpg"));
            store.list("album").add(p);
            added.add(p);
        }
        return Reply.ok(photos(added));
    }

    private Reply deletePhoto(Req req) {
        JsonObject p = store.find("album", "id", req.param("ids"));
        if (p == null) {
            return Reply.error(1, "图片不存在");
        }
        store.list("album").remove(p);
        return Reply.ok();
    }

    private JsonArray photos(Iterable<? extends JsonElement> list) {
        JsonArray r = new JsonArray();
        for (JsonElement e : list) {
            JsonObject p = new JsonObject();
            p.addProperty("id", Store.str(e.getAsJsonObject(), "id"));
            p.addProperty("path", server.url(Store.str(e.getAsJsonObject(), "path")));
            r.add(p);
        }
        return r;
    }

    private Reply authState(Req req) {
        JsonObject a = store.accountById(req.param("uid"));
        String field = authField(req.param("type"));
        if (a == null || field == null) {
            return Reply.error(1, "认证类型错误");
        }
        JsonObject s = auth(a, field);
        JsonObject o = new JsonObject();
        o.addProperty("state", Store.str(s, "state"));
        o.addProperty("state_str", Store.str(s, "str"));
        JsonArray images = new JsonArray();
        if (s.has("images")) {
            for (JsonElement i : s.getAsJsonArray("images")) {
                images.add(server.url(i.getAsString()));
            }
        }
        o.add("images", images);
        for (String f : new String[]{"comment", "user_name", "cardid"}) {
            o.addProperty(f, orEmpty(s, f));
        }
        return Reply.ok(o);
    }

    private Reply authSubmit(Req req) throws Exception {
        JsonObject a = store.accountById(req.param("id"));
        String type = req.param("type");
        String field = authField(type);
        if (a == null || field == null) {
            return Reply.error(301002, "认证类型错误");
        }
        JsonObject s = auth(a, field);
        if ("1".equals(Store.str(s, "state")) || "3".equals(Store.str(s, "state"))) {
            return Reply.error(301001, "正在审核中或已通过，无需再次上传");
        }
        JsonObject value = JsonParser.parseString(req.param("value", "{}")).getAsJsonObject();
        JsonArray pics = value.has("pics") ? value.getAsJsonArray("pics") : new JsonArray();
        String boss = Store.str(value, "boss");
        String cardId = Store.str(value, "cardID");
        if ("11".equals(type) ? pics.size() != 3 || boss == null || boss.trim().isEmpty()
                || cardId == null || (cardId.length() != 15 && cardId.length() != 18) : pics.size() != 1) {
            return Reply.error(301002, "认证资料不完整");
        }
        JsonArray images = new JsonArray();
        for (JsonElement pic : pics) {
            images.add(server.saveBase64(pic.getAsString(), "jpg"));
        }
        s.addProperty("state", "1");
        s.addProperty("str", "审核中");
        s.addProperty("comment", "");
        s.add("images", images);
        if ("11".equals(type)) {
            s.addProperty("user_name", boss.trim());
            s.addProperty("cardid", cardId);
        }
        JsonObject ok = new JsonObject();
        ok.addProperty("code", "0");
        ok.addProperty("msg", "提交成功");
        return Reply.json(ok);
    }

    private Reply teachers(Req req) {
        String uid = req.param("id");
        if (store.accountById(uid) == null) {
            return Reply.error(1, "机构不存在");
        }
        JsonArray list = new JsonArray();
        for (JsonObject t : store.findAll("teachers", "org_id", uid)) {
            JsonObject o = t.deepCopy();
            o.addProperty("headimg", server.url(Store.str(t, "headimg")));
            list.add(o);
        }
        JsonObject data = new JsonObject();
        data.addProperty("org_id", uid);
        data.addProperty("teacher_num", String.valueOf(list.size()));
        data.add("list", list);
        return Reply.ok(data);
    }

    private static String authField(String type) {
        return "11".equals(type) ? "auth_boss" : "12".equals(type) ? "auth_org" : "13".equals(type) ? "auth_site" : null;
    }

    /** The account's certification record of that name; a new account gets one in state "0". */
    private static JsonObject auth(JsonObject account, String field) {
        if (!account.has(field)) {
            JsonObject s = new JsonObject();
            s.addProperty("state", "0");
            s.addProperty("str", "未认证");
            account.add(field, s);
        }
        return account.getAsJsonObject(field);
    }

    private static String orEmpty(JsonObject o, String field) {
        String v = Store.str(o, field);
        return v == null ? "" : v;
    }

    private static JsonArray array(String json) {
        try {
            JsonElement e = JsonParser.parseString(json);
            return e.isJsonArray() ? e.getAsJsonArray() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean isDate(String s) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        f.setLenient(false);
        try {
            return s.matches("\\d{4}-\\d{2}-\\d{2}") && f.parse(s) != null;
        } catch (ParseException e) {
            return false;
        }
    }
}
