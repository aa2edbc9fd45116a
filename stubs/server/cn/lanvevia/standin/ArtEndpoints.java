package cn.lanvevia.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static cn.lanvevia.standin.Store.str;

/**
 * Part of the stand-in for the app's server: the art circle of the comm module (art.json). Users
 * are the institution accounts (core.json "accounts", nickname = org_name), "art_users" (id,
 * role, nickname, headimg, x = latitude, y = longitude) and the visitors (home.json "visitors",
 * nickname = name). State: "art_trends" {id, uid, ctime,
 * trends, imgs[] (paths), videoThumb, videoPath, or backId + assignInfo for a forward, deleted},
 * "art_comments" {id, trendsId, uid, ctime, info}, "art_zans" {trendsId, uid}, "art_follows"
 * {uid follows byUid, ctime}, "art_notices" {id, toUid, uid, type "1" like / "2" comment / "3"
 * follow, trendsId, info, ctime, read}: what others did to a user, recorded here. Routes (comm
 * Constants, "/comm/" + name; pages of 10, page below 1 = 1; errors: code 1 and the msg shown):
 * <ul>
 * <li>URL_SNS_TRENDS_HOMEPAGE: uid -> {nickname, headimg, trendsNum, focusNum, fansNum, unreadMessagesNum}.</li>
 * <li>URL_SNS_NEIGHBOUR_TRENDS: uid, page, isType, x, y [, query] -> {list, dataNum, unreadMessageNum}:
 * isType "2" the trends of uid, "1" of the users uid follows, "0" everyone's (nearby), query
 * filtering text and nickname; newest first. uid is the viewer too (zanState, focusState), or
 * myUid when sent (another user's page), x/y give distInfo.</li>
 * <li>URL_SNS_TRENDS_TRENDSDETA: uid, trendsId, x, y -> {info: trend, comment: {list (oldest first), dataNum}}.</li>
 * <li>URL_SNS_TRENDS_ADDZAN: uid, trendsId, actionType "1" like / "2" unlike (a like notices the author).</li>
 * <li>URL_SNS_TRENDS_ADD: uid, backId [, trends (the forward's text, its assignInfo), addr] forwards
 * that trend -> data = the new trend; or
 * uid, trends, addr, files "imgs[]" (stored, served) or videoSource {"url"} of a video uploaded to
 * /upyun (UploadEndpoints: videoPath, videoThumb) -> data = uid's home page counts.</li>
 * <li>URL_SNS_TRENDS_DEL: uid, trendsId (own trends only) -> true.</li>
 * <li>URL_SNS_TRENDS_ADDCOMMENT: uid, trendsId, comment (not empty; notices the author) -> comment id.</li>
 * <li>URL_SNS_TRENDS_DELETECOMMENT: uid, commentId (own comment or a comment on an own trend) -> true.</li>
 * <li>URL_SNS_FOCUS_FOCUS: focusUid follows ("1", notices) or unfollows ("2") byFocusUid.</li>
 * <li>URL_SNS_FOCUS_LIST: uid, page, actionType "1" whom uid follows / "2" uid's fans, x, y ->
 * {dataNum, list: {uid, role, headimg, nickname, trendsNum, ctime, distInfo, focusState "1" / "2" mutual}}.</li>
 * <li>URL_SNS_TRENDS_UNREADMESSAGE: uid -> {dataNum, list: {uid, role, headimg, nickname, ctime,
 * type, info}} of the unread notices, newest first; they count as read from then on.</li>
 * </ul>
 */
public final class ArtEndpoints implements Endpoints {

    private static final int PAGE_SIZE = 10;

    private StandInServer server;
    private Store store;

    @Override
    public void register(StandInServer server) {
        this.server = server;
        this.store = server.store();
        String c = "/comm/";
        server.route(c + "URL_SNS_TRENDS_HOMEPAGE", req -> user(req.param("uid")) == null
                ? Reply.error(1, "用户不存在") : Reply.ok(homePage(req.param("uid"))));
        server.route(c + "URL_SNS_NEIGHBOUR_TRENDS", this::trendsList);
        server.route(c + "URL_SNS_TRENDS_TRENDSDETA", this::detail);
        server.route(c + "URL_SNS_TRENDS_ADDZAN", this::zan);
        server.route(c + "URL_SNS_TRENDS_ADD", this::add);
        server.route(c + "URL_SNS_TRENDS_DEL", this::delete);
        server.route(c + "URL_SNS_TRENDS_ADDCOMMENT", this::addComment);
        server.route(c + "URL_SNS_TRENDS_DELETECOMMENT", this::deleteComment);
        server.route(c + "URL_SNS_FOCUS_FOCUS", this::focus);
        server.route(c + "URL_SNS_FOCUS_LIST", this::focusList);
        server.route(c + "URL_SNS_TRENDS_UNREADMESSAGE", this::unread);
    }

    private JsonObject homePage(String uid) {
        JsonObject u = user(uid);
        JsonObject d = new JsonObject();
        d.addProperty("nickname", nickname(u));
        d.addProperty("headimg", server.url(str(u, "headimg")));
        d.addProperty("trendsNum", String.valueOf(liveTrends(t -> uid.equals(str(t, "uid"))).size()));
        d.addProperty("focusNum", String.valueOf(store.findAll("art_follows", "uid", uid).size()));
        d.addProperty("fansNum", String.valueOf(store.findAll("art_follows", "byUid", uid).size()));
        d.addProperty("unreadMessagesNum", String.valueOf(unreadNotices(uid).size()));
        return d;
    }

    private Reply trendsList(Req req) {
        String uid = req.param("uid");
        String type = req.param("isType", "0");
        String query = req.param("query", "").trim();
        Predicate<JsonObject> which = "2".equals(type) ? t -> uid != null && uid.equals(str(t, "uid"))
                : "1".equals(type) ? t -> follows(uid, str(t, "uid")) : t -> true;
        List<JsonObject> all = liveTrends(which.and(t -> query.isEmpty()
                || String.valueOf(str(root(t), "trends")).contains(query) || nickname(user(str(t, "uid"))).contains(query)));
        JsonArray list = new JsonArray();
        for (JsonObject t : page(all, req)) {
            list.add(trendView(t, req.param("myUid", uid), req));
        }
        JsonObject d = new JsonObject();
        d.add("list", list);
        d.addProperty("dataNum", String.valueOf(all.size()));
        d.addProperty("unreadMessageNum", String.valueOf(unreadNotices(uid).size()));
        return Reply.ok(d);
    }

    private Reply detail(Req req) {
        JsonObject t = liveTrend(req.param("trendsId"));
        if (t == null) {
            return Reply.error(1, "动态不存在");
        }
        JsonArray comments = new JsonArray();
        for (JsonObject c : store.findAll("art_comments", "trendsId", str(t, "id"))) {
            JsonObject v = userView(str(c, "uid"));
            v.addProperty("id", str(c, "id"));
            v.addProperty("ctime", str(c, "ctime"));
            v.addProperty("info", str(c, "info"));
            comments.add(v);
        }
        JsonObject comment = new JsonObject();
        comment.add("list", comments);
        comment.addProperty("dataNum", String.valueOf(comments.size()));
        JsonObject d = new JsonObject();
        d.add("info", trendView(t, req.param("uid"), req));
        d.add("comment", comment);
        return Reply.ok(d);
    }

    private Reply zan(Req req) {
        String uid = req.param("uid");
        JsonObject t = liveTrend(req.param("trendsId"));
        if (t == null) {
            return Reply.error(1, "动态不存在");
        }
        JsonObject zan = zanOf(str(t, "id"), uid);
        if ("1".equals(req.param("actionType"))) {
            if (zan != null) {
                return Reply.error(1, "您已经赞过了");
            }
            zan = new JsonObject();
            zan.addProperty("trendsId", str(t, "id"));
            zan.addProperty("uid", uid);
            store.list("art_zans").add(zan);
            notice(str(t, "uid"), uid, "1", str(t, "id"), null);
        } else {
            if (zan == null) {
                return Reply.error(1, "您还没有赞过");
            }
            store.list("art_zans").remove(zan);
        }
        return Reply.ok();
    }

    private Reply add(Req req) throws Exception {
        String uid = req.param("uid");
        if (user(uid) == null) {
            return Reply.error(1, "用户不存在");
        }
        JsonObject t = new JsonObject();
        t.addProperty("id", store.nextId("art_trends"));
        t.addProperty("uid", uid);
        t.addProperty("ctime", Store.now());
        t.addProperty("addr", req.param("addr"));
        if (req.has("backId")) {
            if (liveTrend(req.param("backId")) == null) {
                return Reply.error(1, "动态不存在");
            }
            t.addProperty("backId", req.param("backId"));
            t.addProperty("assignInfo", req.param("trends", "").trim());
            store.list("art_trends").add(t);
            return Reply.ok(trendView(t, uid, req));
        }
        String text = req.param("trends", "").trim();
        List<Req.Upload> files = req.uploads("imgs[]");
        String source = req.param("videoSource", "");
        JsonObject video = source.isEmpty() ? null
                : store.find("upyun_files", "url", str(JsonParser.parseString(source).getAsJsonObject(), "url"));
        if (!source.isEmpty() && video == null) {
            return Reply.error(1, "视频不存在");
        }
        if (text.isEmpty() && files.isEmpty() && video == null) {
            return Reply.error(1, "动态内容不能为空");
        }
        if (video != null) {
            t.addProperty("videoPath", str(video, "url"));
            t.addProperty("videoThumb", str(video, "thumb"));
        }
        t.addProperty("trends", text);
        JsonArray imgs = new JsonArray();
        for (Req.Upload f : files) {
            imgs.add(server.saveFile(f.filename, f.data));
        }
        t.add("imgs", imgs);
        store.list("art_trends").add(t);
        return Reply.ok(homePage(uid));
    }

    private Reply delete(Req req) {
        JsonObject t = liveTrend(req.param("trendsId"));
        if (t == null) {
            return Reply.error(1, "动态不存在");
        }
        if (!str(t, "uid").equals(req.param("uid"))) {
            return Reply.error(1, "只能删除自己的动态");
        }
        // kept for the forwards that show it, left out of every list
        t.addProperty("deleted", true);
        return Reply.ok(true);
    }

    private Reply addComment(Req req) {
        String uid = req.param("uid");
        JsonObject t = liveTrend(req.param("trendsId"));
        String text = req.param("comment", "").trim();
        if (t == null) {
            return Reply.error(1, "动态不存在");
        }
        if (text.isEmpty()) {
            return Reply.error(1, "评论内容不能为空");
        }
        JsonObject c = new JsonObject();
        c.addProperty("id", store.nextId("art_comments"));
        c.addProperty("trendsId", str(t, "id"));
        c.addProperty("uid", uid);
        c.addProperty("ctime", Store.now());
        c.addProperty("info", text);
        store.list("art_comments").add(c);
        notice(str(t, "uid"), uid, "2", str(t, "id"), text);
        return Reply.ok(str(c, "id"));
    }

    private Reply deleteComment(Req req) {
        String uid = req.param("uid");
        JsonObject c = store.find("art_comments", "id", req.param("commentId"));
        if (c == null) {
            return Reply.error(1, "评论不存在");
        }
        JsonObject t = store.find("art_trends", "id", str(c, "trendsId"));
        if (!str(c, "uid").equals(uid) && !str(t, "uid").equals(uid)) {
            return Reply.error(1, "只能删除自己的评论");
        }
        store.list("art_comments").remove(c);
        return Reply.ok(true);
    }

    private Reply focus(Req req) {
        String me = req.param("focusUid");
        String him = req.param("byFocusUid");
        if (user(me) == null || user(him) == null) {
            return Reply.error(1, "用户不存在");
        }
        JsonObject f = followOf(me, him);
        if ("1".equals(req.param("actionType"))) {
            if (me.equals(him)) {
                return Reply.error(1, "不能关注自己");
            }
            if (f != null) {
                return Reply.error(1, "您已经关注过了");
            }
            f = new JsonObject();
            f.addProperty("uid", me);
            f.addProperty("byUid", him);
            f.addProperty("ctime", Store.now());
            store.list("art_follows").add(f);
            notice(him, me, "3", null, null);
        } else {
            if (f == null) {
                return Reply.error(1, "您还没有关注");
            }
            store.list("art_follows").remove(f);
        }
        return Reply.ok();
    }

    private Reply focusList(Req req) {
        String uid = req.param("uid");
        boolean fans = "2".equals(req.param("actionType"));
        List<JsonObject> all = store.findAll("art_follows", fans ? "byUid" : "uid", uid);
        all.sort((a, b) -> str(b, "ctime").compareTo(str(a, "ctime")));
        JsonArray list = new JsonArray();
        for (JsonObject f : page(all, req)) {
            String other = str(f, fans ? "uid" : "byUid");
            JsonObject v = userView(other);
            v.addProperty("trendsNum", String.valueOf(liveTrends(t -> other.equals(str(t, "uid"))).size()));
            v.addProperty("ctime", str(f, "ctime"));
            v.addProperty("distInfo", distance(user(other), req));
            v.addProperty("focusState", follows(fans ? uid : other, fans ? other : uid) ? "2" : "1");
            list.add(v);
        }
        JsonObject d = new JsonObject();
        d.addProperty("dataNum", String.valueOf(all.size()));
        d.add("list", list);
        return Reply.ok(d);
    }

    private Reply unread(Req req) {
        List<JsonObject> notices = unreadNotices(req.param("uid"));
        JsonArray list = new JsonArray();
        for (int i = notices.size() - 1; i >= 0; i--) {
            JsonObject n = notices.get(i);
            JsonObject v = userView(str(n, "uid"));
            v.addProperty("ctime", str(n, "ctime"));
            v.addProperty("type", str(n, "type"));
            v.addProperty("info", str(n, "info"));
            list.add(v);
            n.addProperty("read", true);
        }
        JsonObject d = new JsonObject();
        d.addProperty("dataNum", String.valueOf(list.size()));
        d.add("list", list);
        return Reply.ok(d);
    }

    /** A trend as ArtTrends reads it, seen by viewer from the position x, y of the request. */
    private JsonObject trendView(JsonObject t, String viewer, Req req) {
        String uid = str(t, "uid");
        JsonObject v = userView(uid);
        v.addProperty("id", str(t, "id"));
        v.addProperty("ctime", str(t, "ctime"));
        JsonObject root = root(t);
        if (root == t) {
            v.addProperty("isAssign", "0");
        } else {
            JsonObject parent = store.find("art_trends", "id", str(t, "backId"));
            v.addProperty("isAssign", "1");
            v.addProperty("assignInfo", String.valueOf(str(t, "assignInfo")));
            // the forwards in between, nearest first
            JsonArray chain = new JsonArray();
            for (JsonObject p = parent; p != root; p = store.find("art_trends", "id", str(p, "backId"))) {
                JsonObject a = new JsonObject();
                a.addProperty("nickname", nickname(user(str(p, "uid"))));
                a.addProperty("assignInfo", str(p, "assignInfo"));
                chain.add(a);
            }
            v.add("assignList", chain);
            v.add("parentInfo", name(str(parent, "uid")));
            v.add("fanartInfo", name(str(root, "uid")));
        }
        v.addProperty("trends", str(root, "trends"));
        JsonArray imgs = new JsonArray();
        if (root.has("imgs")) {
            for (JsonElement p : root.getAsJsonArray("imgs")) {
                JsonObject img = new JsonObject();
                img.addProperty("thumb", server.url(p.getAsString()));
                imgs.add(img);
            }
        }
        v.add("imgs", imgs);
        v.addProperty("videoThumb", server.url(str(root, "videoThumb")));
        v.addProperty("videoPath", server.url(str(root, "videoPath")));
        boolean following = follows(viewer, uid);
        v.addProperty("focusState", !following ? "0" : follows(uid, viewer) ? "2" : "1");
        v.addProperty("distInfo", distance(user(uid), req));
        v.addProperty("assignNum", String.valueOf(liveTrends(x -> str(t, "id").equals(str(x, "backId"))).size()));
        v.addProperty("commentNum", String.valueOf(store.findAll("art_comments", "trendsId", str(t, "id")).size()));
        v.addProperty("zanNum", String.valueOf(store.findAll("art_zans", "trendsId", str(t, "id")).size()));
        v.addProperty("zanState", zanOf(str(t, "id"), viewer) == null ? "0" : "1");
        return v;
    }

    /** The original trend that a forward (chain) goes back to; the trend itself when it is one. */
    private JsonObject root(JsonObject t) {
        while (str(t, "backId") != null) {
            t = store.find("art_trends", "id", str(t, "backId"));
        }
        return t;
    }

    /** {uid, role, headimg, nickname} of a user. */
    private JsonObject userView(String uid) {
        JsonObject u = user(uid);
        JsonObject v = new JsonObject();
        v.addProperty("uid", uid);
        v.addProperty("role", str(u, "role"));
        v.addProperty("headimg", server.url(str(u, "headimg")));
        v.addProperty("nickname", nickname(u));
        return v;
    }

    private JsonObject name(String uid) {
        JsonObject n = new JsonObject();
        n.addProperty("name", nickname(user(uid)));
        return n;
    }

    private JsonObject user(String uid) {
        JsonObject a = store.accountById(uid);
        if (a == null) {
            a = store.find("art_users", "id", uid);
        }
        return a != null ? a : store.find("visitors", "id", uid);
    }

    private static String nickname(JsonObject u) {
        String n = str(u, "nickname");
        if (n == null) {
            n = str(u, "org_name");
        }
        if (n == null) {
            n = str(u, "name");
        }
        return n == null || n.isEmpty() ? String.valueOf(str(u, "mobile")) : n;
    }

    /** "1.2km" / "800m" from the request's x (latitude), y (longitude) to the user's; "" when unknown. */
    private static String distance(JsonObject u, Req req) {
        try {
            double la1 = Math.toRadians(Double.parseDouble(req.param("x"))), lo1 = Math.toRadians(Double.parseDouble(req.param("y")));
            double la2 = Math.toRadians(u.get("x").getAsDouble()), lo2 = Math.toRadians(u.get("y").getAsDouble());
            double m = 6371000 * Math.acos(Math.min(1, Math.sin(la1) * Math.sin(la2) + Math.cos(la1) * Math.cos(la2) * Math.cos(lo1 - lo2)));
            return m < 1000 ? Math.round(m) + "m" : String.format("%.1fkm", m / 1000);
        } catch (RuntimeException e) {
            return "";
        }
    }

    private boolean follows(String uid, String byUid) {
        return followOf(uid, byUid) != null;
    }

    private JsonObject followOf(String uid, String byUid) {
        for (JsonObject f : store.findAll("art_follows", "uid", uid)) {
            if (str(f, "byUid").equals(byUid)) {
                return f;
            }
        }
        return null;
    }

    private JsonObject zanOf(String trendsId, String uid) {
        for (JsonObject z : store.findAll("art_zans", "trendsId", trendsId)) {
            if (str(z, "uid").equals(uid)) {
                return z;
            }
        }
        return null;
    }

    private JsonObject liveTrend(String id) {
        JsonObject t = store.find("art_trends", "id", id);
        return t == null || t.has("deleted") ? null : t;
    }

    /** The trends that are not deleted and match, newest first. */
    private List<JsonObject> liveTrends(Predicate<JsonObject> which) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject t : store.objects("art_trends")) {
            if (!t.has("deleted") && which.test(t)) {
                r.add(t);
            }
        }
        r.sort((a, b) -> str(b, "ctime").compareTo(str(a, "ctime")));
        return r;
    }

    private static List<JsonObject> page(List<JsonObject> all, Req req) {
        int page = Math.max(1, Integer.parseInt(req.param("page", "1")));
        int from = Math.min(all.size(), (page - 1) * PAGE_SIZE);
        return all.subList(from, Math.min(all.size(), from + PAGE_SIZE));
    }

    private List<JsonObject> unreadNotices(String uid) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject n : store.findAll("art_notices", "toUid", uid)) {
            if (!n.get("read").getAsBoolean()) {
                r.add(n);
            }
        }
        return r;
    }

    /** Records for toUid that uid did something (not to oneself). */
    private void notice(String toUid, String uid, String type, String trendsId, String info) {
        if (toUid.equals(uid)) {
            return;
        }
        JsonObject n = new JsonObject();
        n.addProperty("id", store.nextId("art_notices"));
        n.addProperty("toUid", toUid);
        n.addProperty("uid", uid);
        n.addProperty("type", type);
        n.addProperty("trendsId", trendsId);
        n.addProperty("info", info);
        n.addProperty("ctime", Store.now());
        n.addProperty("read", false);
        store.list("art_notices").add(n);
    }
}
