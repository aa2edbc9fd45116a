package cn.lanvevia.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Part of the stand-in for the app's server: the home tab (home.json; the institution's own
 * fields are on its account in core.json). Routes:
 * <ul>
 * <li>/api/indexUrl (IndexFragment): id, token, os -> data {id, org {id, org_name, headimg (absolute
 * URL or ""), addr, auth_org, auth_site, auth_boss {state, str}}, visitors [the 10 latest visits:
 * {id, name, headimg, role, vctime}]}. Unknown id: code 1, no data.</li>
 * <li>/api/getNoticeUrl (LoadNotice): token, role -> data [{title, ctime, info}], the stored
 * "notices" of that role, newest first.</li>
 * <li>/api/getVisitorsList (MoreVisitorsFragment): id, token, page (from 1), per_page -> data
 * [visitors as above], newest first; a page past the end is empty. Unknown id: code 1.</li>
 * <li>/api/getPersonHome (FragmentMoreStudentHome): id, role (of the visitor), uid (the viewer),
 * token -> data {name, sex, major, headimg, chat_user (mobile + role, the chat user name),
 * focusState ("1" when uid follows them in the art circle's "art_follows", else "0"), dongtai
 * [their posts, newest first: {id, time, content, pics [absolute URLs], zanCount, zhuangfaCount,
 * pinglunCount}]}. No visitor of that id and role: code 1.</li>
 * </ul>
 * "visits": {org_id, visitor_id, vctime}; "visitors": the people who visit {id, name, headimg, role,
 * sex, major, mobile} (role 1 student, 2 teacher, 3 institution); "posts": theirs {id, uid, time,
 * content, pics [paths], zanCount, zhuangfaCount, pinglunCount}.
 */
public final class HomeEndpoints implements Endpoints {

    private static final String[] AUTHS = {"auth_org", "auth_site", "auth_boss"};

    private StandInServer server;
    private Store store;

    @Override
    public void register(StandInServer server) {
        this.server = server;
        this.store = server.store();
        server.route("/api/indexUrl", this::index);
        server.route("/api/getNoticeUrl", this::notices);
        server.route("/api/getVisitorsList", this::visitorsList);
        server.route("/api/getPersonHome", this::personHome);
    }

    private Reply index(Req req) {
        JsonObject account = store.accountById(req.param("id"));
        if (account == null) {
            return Reply.error(1, "用户不存在");
        }
        JsonObject org = new JsonObject();
        org.addProperty("id", Store.str(account, "id"));
        org.addProperty("org_name", Store.str(account, "org_name"));
        org.addProperty("headimg", server.url(Store.str(account, "headimg")));
        org.addProperty("addr", Store.str(account, "addr"));
        for (String auth : AUTHS) {
            org.add(auth, account.get(auth));
        }
        JsonObject data = new JsonObject();
        data.addProperty("id", Store.str(account, "id"));
        data.add("org", org);
        data.add("visitors", visitors(Store.str(account, "id"), 0, 10));
        return Reply.ok(data);
    }

    private Reply notices(Req req) {
        List<JsonObject> list = store.findAll("notices", "role", req.param("role"));
        list.sort(Comparator.comparing((JsonObject n) -> Store.str(n, "ctime")).reversed());
        JsonArray data = new JsonArray();
        for (JsonObject n : list) {
            JsonObject o = new JsonObject();
            o.addProperty("title", Store.str(n, "title"));
            o.addProperty("ctime", Store.str(n, "ctime"));
            o.addProperty("info", Store.str(n, "info"));
            data.add(o);
        }
        return Reply.ok(data);
    }

    private Reply visitorsList(Req req) {
        if (store.accountById(req.param("id")) == null) {
            return Reply.error(1, "用户不存在");
        }
        int perPage = Integer.parseInt(req.param("per_page", "20"));
        int page = Math.max(1, Integer.parseInt(req.param("page", "1")));
        return Reply.ok(visitors(req.param("id"), (page - 1) * perPage, perPage));
    }

    /** The visitors of the institution, newest visit first, from index from, at most count. */
    private JsonArray visitors(String orgId, int from, int count) {
        List<JsonObject> visits = new ArrayList<>(store.findAll("visits", "org_id", orgId));
        visits.sort(Comparator.comparing((JsonObject v) -> Store.str(v, "vctime")).reversed());
        JsonArray r = new JsonArray();
        for (int i = from; i < visits.size() && i < from + count; i++) {
            JsonObject person = store.find("visitors", "id", Store.str(visits.get(i), "visitor_id"));
            JsonObject o = new JsonObject();
            o.addProperty("id", Store.str(person, "id"));
            o.addProperty("name", Store.str(person, "name"));
            o.addProperty("headimg", server.url(Store.str(person, "headimg")));
            o.addProperty("role", Store.str(person, "role"));
            o.addProperty("vctime", Store.str(visits.get(i), "vctime"));
            r.add(o);
        }
        return r;
    }

    private Reply personHome(Req req) {
        String id = req.param("id");
        JsonObject person = store.find("visitors", "id", id);
        if (person == null || !Store.str(person, "role").equals(req.param("role"))) {
            return Reply.error(1, "用户不存在");
        }
        List<JsonObject> posts = store.findAll("posts", "uid", id);
        posts.sort(Comparator.comparing((JsonObject p) -> Store.str(p, "time")).reversed());
        JsonArray dongtai = new JsonArray();
        for (JsonObject p : posts) {
            JsonObject o = p.deepCopy();
            o.remove("uid");
            JsonArray pics = new JsonArray();
            for (JsonElement pic : p.getAsJsonArray("pics")) {
                pics.add(server.url(pic.getAsString()));
            }
            o.add("pics", pics);
            dongtai.add(o);
        }
        boolean followed = store.findAll("art_follows", "uid", req.param("uid")).stream()
                .anyMatch(f -> id.equals(Store.str(f, "byUid")));
        JsonObject data = new JsonObject();
        data.addProperty("name", Store.str(person, "name"));
        data.addProperty("sex", Store.str(person, "sex"));
        data.addProperty("major", Store.str(person, "major"));
        data.addProperty("headimg", server.url(Store.str(person, "headimg")));
        data.addProperty("chat_user", Store.str(person, "mobile") + Store.str(person, "role"));
        data.addProperty("focusState", followed ? "1" : "0");
        data.add("dongtai", dongtai);
        return Reply.ok(data);
    }
}
