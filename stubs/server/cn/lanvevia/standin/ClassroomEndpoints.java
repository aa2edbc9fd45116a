package cn.lanvevia.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Part of the stand-in for the app's server: the institution's classrooms (classroom.json
 * "classrooms", "classroom_devices") and their rentals (orders.json "orders" with goods_type "3",
 * seller_uid = the institution, goods_id = the classroom). Routes, all form posts:
 * <ul>
 * <li>/api/getClassRoomList: id (uid), page (1-based, 10 a page) -> {desc, list[{classroom_id,
 * rent_type, volume, area, price, publish_state, publish_state_str, imgs (first picture's URL),
 * fn ("钢琴,舞蹈"), end}]}, newest first.</li>
 * <li>/api/getClassRoomFind: classroom_id -> the classroom as ClassRoomFind reads it (info,
 * fn_android as a subject tree, imgs [{id, path}], rent_time, device).</li>
 * <li>/api/getClassroomAdd, /api/getClassroomUpdate (+ classroom_id, del_img_ids): id (uid), fn
 * [{parent_name, son_name}], rent_type, area, price, detail, rent_time, device (ids of
 * "classroom_devices"), pics (base64 pictures, stored and served), save_type 1 = save (state 0
 * 未发布) / 2 = publish (state 2 待审核, only when the boss certification auth_boss is "3").</li>
 * <li>/api/getClassRoomDeleteUrl: id (classroom id); refused while an order of it is not finished.</li>
 * <li>/api/getClassRoomSheet: id (uid) -> the dates of the rentals of paid orders, each with its
 * am/pm/evening slots {time, time_id, state (1 past, 2 rented), item}, an order's back-to-back hours
 * on a date as one slot ("08:00-11:00"); time_id = orders_id * 100 + its first hour's number in the order.</li>
 * <li>/api/getClassRoomSheetList: time_ids ("[101,102]") -> {title, list[{buyer, mobile, time, img,
 * fn}]}, the renters of those slots.</li>
 * </ul>
 * Errors: 141001 classroom not found, 141002 not certified for publishing, 141003 unknown device,
 * 141004 classroom with unfinished orders.
 */
public final class ClassroomEndpoints implements Endpoints {

    private static final int PAGE_SIZE = 10;
    private static final String[] STATES = {"未发布", "已发布", "待审核", "已禁用", "已驳回"};
    private static final String[] WEEK = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};

    private StandInServer server;
    private Store store;

    @Override
    public void register(StandInServer server) {
        this.server = server;
        this.store = server.store();
        server.route("/api/getClassRoomList", this::list);
        server.route("/api/getClassRoomFind", this::find);
        server.route("/api/getClassroomAdd", req -> save(req, null));
        server.route("/api/getClassroomUpdate", req -> save(req, req.param("classroom_id")));
        server.route("/api/getClassRoomDeleteUrl", this::delete);
        server.route("/api/getClassRoomSheet", this::sheet);
        server.route("/api/getClassRoomSheetList", this::sheetList);
    }

    private List<JsonObject> classroomsOf(String uid) {
        List<JsonObject> r = store.findAll("classrooms", "uid", uid);
        r.sort((a, b) -> Long.compare(Long.parseLong(Store.str(b, "id")), Long.parseLong(Store.str(a, "id"))));
        return r;
    }

    private Reply list(Req req) {
        List<JsonObject> all = classroomsOf(req.param("id"));
        int page = Math.max(1, Integer.parseInt(req.param("page", "1")));
        JsonArray rows = new JsonArray();
        int published = 0;
        for (int i = 0; i < all.size(); i++) {
            JsonObject c = all.get(i);
            if ("1".equals(Store.str(c, "publish_state"))) published++;
            if (i < (page - 1) * PAGE_SIZE || i >= page * PAGE_SIZE) continue;
            JsonObject row = new JsonObject();
            row.addProperty("classroom_id", Store.str(c, "id"));
            for (String f : new String[] {"rent_type", "volume", "area", "price", "publish_state"}) {
                row.addProperty(f, Store.str(c, f));
            }
            row.addProperty("publish_state_str", STATES[Integer.parseInt(Store.str(c, "publish_state"))]);
            JsonArray imgs = c.getAsJsonArray("imgs");
            row.addProperty("imgs", imgs.size() == 0 ? "" : server.url(Store.str(imgs.get(0).getAsJsonObject(), "path")));
            row.addProperty("fn", fnStr(c, ","));
            row.addProperty("end", Store.str(c, "ctime"));
            rows.add(row);
        }
        JsonObject data = new JsonObject();
        data.addProperty("desc", "共" + all.size() + "间教室，已发布" + published + "间");
        data.add("list", rows);
        return Reply.ok(data);
    }

    private static String fnStr(JsonObject c, String sep) {
        List<String> names = new ArrayList<>();
        for (JsonElement f : c.getAsJsonArray("fn")) {
            names.add(Store.str(f.getAsJsonObject(), "son_name"));
        }
        return String.join(sep, names);
    }

    private Reply find(Req req) {
        JsonObject c = store.find("classrooms", "id", req.param("classroom_id"));
        if (c == null) return Reply.error(141001, "教室不存在");
        JsonObject d = new JsonObject();
        d.addProperty("classroom_id", Store.str(c, "id"));
        for (String f : new String[] {"uid", "rent_type", "volume", "area", "price", "publish_state", "info", "ctime"}) {
            d.addProperty(f, Store.str(c, f));
        }
        d.addProperty("rent_type_str", "按小时");
        d.addProperty("price_str", Store.str(c, "price") + "元/小时");
        d.addProperty("publish_state_str", STATES[Integer.parseInt(Store.str(c, "publish_state"))]);
        JsonArray imgs = new JsonArray();
        for (JsonElement e : c.getAsJsonArray("imgs")) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            p.addProperty("path", server.url(Store.str(p, "path")));
            imgs.add(p);
        }
        d.add("imgs", imgs);
        d.add("rent_time", c.get("rent_time").deepCopy());
        List<String> times = new ArrayList<>();
        for (JsonElement e : c.getAsJsonArray("rent_time")) {
            JsonObject day = e.getAsJsonObject();
            for (JsonElement t : day.getAsJsonArray("list")) {
                times.add(Store.str(day, "week") + " " + Store.str(t.getAsJsonObject(), "stime") + "-" + Store.str(t.getAsJsonObject(), "etime"));
            }
        }
        d.addProperty("rent_time_str", String.join("、", times));
        d.add("fn_android", subjectTree(c.getAsJsonArray("fn")));
        d.addProperty("fn_str", fnStr(c, ","));
        d.add("device", c.get("device").deepCopy());
        return Reply.ok(d);
    }

    /**
     * The functions {parent_name, son_name} as the two-level subject tree the app's SubjectFragment
     * holds: the nodes of the majors list ("majors", the course area's data) with these names, or
     * nodes made here (id = the name) when the list lacks them.
     */
    private JsonArray subjectTree(JsonArray fn) {
        Map<String, JsonObject> parents = new java.util.LinkedHashMap<>();
        for (JsonElement e : fn) {
            String pName = Store.str(e.getAsJsonObject(), "parent_name");
            String sName = Store.str(e.getAsJsonObject(), "son_name");
            JsonObject parent = parents.get(pName);
            if (parent == null) {
                JsonObject known = store.find("majors", "cname", pName);
                parent = known != null ? known.deepCopy() : node(pName, pName, "0", "1");
                parents.put(pName, parent);
                parent.add("data", new JsonArray());
            }
            JsonObject known = store.find("majors", "cname", pName);
            JsonObject son = null;
            if (known != null && known.has("data")) {
                for (JsonElement s : known.getAsJsonArray("data")) {
                    if (sName.equals(Store.str(s.getAsJsonObject(), "cname"))) son = s.getAsJsonObject().deepCopy();
                }
            }
            parent.getAsJsonArray("data").add(son != null ? son : node(sName, sName, Store.str(parent, "id"), "2"));
        }
        JsonArray r = new JsonArray();
        parents.values().forEach(r::add);
        return r;
    }

    private static JsonObject node(String id, String name, String pid, String level) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("cname", name);
        o.addProperty("icon", "");
        o.addProperty("level", level);
        o.addProperty("pid", pid);
        return o;
    }

    private Reply save(Req req, String classroomId) throws Exception {
        String uid = req.param("id");
        JsonObject account = store.accountById(uid);
        JsonObject c;
        if (classroomId == null) {
            c = new JsonObject();
            c.addProperty("id", store.nextId("classrooms"));
            c.addProperty("uid", uid);
            c.addProperty("volume", "0");
            c.addProperty("ctime", Store.now());
            c.add("imgs", new JsonArray());
        } else {
            c = store.find("classrooms", "id", classroomId);
            if (c == null || !Store.str(c, "uid").equals(uid)) return Reply.error(141001, "教室不存在");
        }
        boolean publish = "2".equals(req.param("save_type"));
        if (publish && (account == null || !"3".equals(Store.str(account.getAsJsonObject("auth_boss"), "state")))) {
            return Reply.error(141002, "负责人认证通过后才能发布教室");
        }
        JsonArray device = JsonParser.parseString(req.param("device", "[]")).getAsJsonArray();
        for (JsonElement d : device) {
            if (store.find("classroom_devices", "id", d.getAsString()) == null) {
                return Reply.error(141003, "设备不存在：" + d.getAsString());
            }
        }
        c.addProperty("rent_type", req.param("rent_type", "1"));
        c.addProperty("area", req.param("area"));
        c.addProperty("price", req.param("price"));
        c.addProperty("info", req.param("detail"));
        c.add("fn", JsonParser.parseString(req.param("fn", "[]")));
        c.add("rent_time", JsonParser.parseString(req.param("rent_time", "[]")));
        c.add("device", device);
        c.addProperty("publish_state", publish ? "2" : "0");
        JsonArray imgs = c.getAsJsonArray("imgs");
        for (JsonElement id : JsonParser.parseString(req.param("del_img_ids", "[]")).getAsJsonArray()) {
            for (int i = imgs.size() - 1; i >= 0; i--) {
                if (id.getAsString().equals(Store.str(imgs.get(i).getAsJsonObject(), "id"))) imgs.remove(i);
            }
        }
        if (classroomId == null) store.list("classrooms").add(c);
        for (JsonElement pic : JsonParser.parseString(req.param("pics", "[]")).getAsJsonArray()) {
            JsonObject p = new JsonObject();
            p.addProperty("id", nextImgId());
            p.addProperty("path", server.saveBase64(pic.getAsString(), "jpg"));
            imgs.add(p);
        }
        JsonObject data = new JsonObject();
        data.addProperty("classroom_id", Store.str(c, "id"));
        return Reply.api(0, publish ? "已提交审核" : "保存成功", data);
    }

    private String nextImgId() {
        long max = 0;
        for (JsonObject c : store.objects("classrooms")) {
            for (JsonElement p : c.getAsJsonArray("imgs")) {
                max = Math.max(max, Long.parseLong(Store.str(p.getAsJsonObject(), "id")));
            }
        }
        return String.valueOf(max + 1);
    }

    private Reply delete(Req req) {
        String id = req.param("id");
        JsonObject c = store.find("classrooms", "id", id);
        if (c == null) return Reply.error(141001, "教室不存在");
        for (JsonObject o : rentals()) {
            // orders_type 1 待付款, 2 未开课, 3 已开课 are not finished
            if (id.equals(Store.str(o, "goods_id")) && "123".contains(Store.str(o, "orders_type"))) {
                return Reply.error(141004, "该教室有未完成的订单，不能删除");
            }
        }
        store.list("classrooms").remove(c);
        return Reply.ok();
    }

    private List<JsonObject> rentals() {
        return store.findAll("orders", "goods_type", "3");
    }

    /** A paid rental's slots, an order's back-to-back hours on a date as one: {order, date, time, time_id}, by date and time. */
    private List<String[]> slots(String uid) {
        List<String[]> r = new ArrayList<>();
        for (JsonObject o : rentals()) {
            if (!uid.equals(Store.str(o, "seller_uid")) || !"234".contains(Store.str(o, "orders_type"))) continue;
            long n = Long.parseLong(Store.str(o, "orders_id")) * 100;
            if (!o.has("rent_time")) continue;
            for (JsonElement e : o.getAsJsonArray("rent_time")) {
                JsonObject day = e.getAsJsonObject();
                String[] last = null;
                for (JsonElement t : day.getAsJsonArray("times")) {
                    String time = Store.str(t.getAsJsonObject(), "time");
                    n++;
                    if (last != null && last[2].endsWith(time.substring(0, 5))) last[2] = last[2].substring(0, 6) + time.substring(6);
                    else r.add(last = new String[] {Store.str(o, "orders_id"), Store.str(day, "date"), time, String.valueOf(n)});
                }
            }
        }
        r.sort((a, b) -> (a[1] + a[2]).compareTo(b[1] + b[2]));
        return r;
    }

    /** am before 12:00, pm before 18:00, else evening. */
    private static String part(String time) {
        int hour = Integer.parseInt(time.substring(0, 2));
        return hour < 12 ? "am" : hour < 18 ? "pm" : "evening";
    }

    private Reply sheet(Req req) {
        Map<String, JsonObject> days = new TreeMap<>();
        String today = LocalDate.now().toString();
        for (String[] s : slots(req.param("id"))) {
            JsonObject day = days.get(s[1]);
            if (day == null) {
                day = new JsonObject();
                day.addProperty("date", s[1]);
                day.addProperty("weekday", WEEK[LocalDate.parse(s[1]).getDayOfWeek().getValue() - 1]);
                for (String p : new String[] {"am", "pm", "evening"}) day.add(p, new JsonArray());
                days.put(s[1], day);
            }
            JsonObject t = new JsonObject();
            t.addProperty("time", s[2]);
            t.addProperty("time_id", s[3]);
            t.addProperty("state", s[1].compareTo(today) < 0 ? "1" : "2");
            t.addProperty("item", "已出租");
            day.getAsJsonArray(part(s[2])).add(t);
        }
        JsonArray data = new JsonArray();
        days.values().forEach(data::add);
        return Reply.ok(data);
    }

    private Reply sheetList(Req req) {
        List<String> ids = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(req.param("time_ids", "[]")).getAsJsonArray()) {
            ids.add(e.getAsString());
        }
        JsonArray list = new JsonArray();
        String title = "";
        for (String[] s : slots(req.param("id"))) {
            if (!ids.contains(s[3])) continue;
            JsonObject o = store.find("orders", "orders_id", s[0]);
            title = s[1] + " " + ("am".equals(part(s[2])) ? "上午" : "pm".equals(part(s[2])) ? "下午" : "晚上");
            JsonObject r = new JsonObject();
            r.addProperty("buyer", Store.str(o, "buyer_name"));
            r.addProperty("mobile", Store.str(o, "buyer_mobile"));
            r.addProperty("time", s[1] + " " + s[2]);
            r.addProperty("img", server.url(Store.str(o, "orders_img")));
            r.addProperty("fn", Store.str(o, "orders_name"));
            list.add(r);
        }
        JsonObject data = new JsonObject();
        data.addProperty("title", title);
        data.add("list", list);
        return Reply.ok(data);
    }
}
