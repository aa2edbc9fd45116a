package cn.lanvevia.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Part of the stand-in for the app's server: the course area (course.json: the subject catalogue
 * "majors" and the "courses"; who bought which course: the "orders" of orders.json, goods_id = course
 * id, goods_type 1 one-to-one, 2 group; an institution's chosen majors and teaching times live on its
 * record in core.json "accounts" as "majors" [{parent_name, son_name}] and "teach_times"
 * [{id, weekday 0..6, stime, etime}], with the texts "teach_major" and "teach_time" that orgEditUrl
 * shows). A course: course_type 1 group / 2 one-to-one, save_type 1 saved / 2 published. Routes:
 * <ul>
 * <li>/api/getCourseListUrl: id, page (10 a page, newest first) -> data {desc, list}.</li>
 * <li>/api/getAddCourse step 1 (id, course_name, course_type, cate_ids[, course_id]) creates the draft
 * or renames it -> data {insert_id}; step 2 (course_id, ages, group: student_min/max, begin_time;
 * period_num, period_length, old_price, price, discount_rate, discount) and step 3 (save_type, intro,
 * info, syllabus, pics = JSON array of base64 pictures, stored) complete it.
 * /api/getLessonUpDate: course_id and the same fields (+ del_img_ids) -> 0. Codes: 12001 name under 2
 * chars, 12002 unknown course, 12003 ages or head counts min above max, 12004 a bad number or time,
 * 12005 begin time past, 12006 publishing unapproved (auth_boss state not 3), 12007 publishing without
 * a picture, an outline for each lesson or the detail.</li>
 * <li>/api/getFindCourse: course_id -> the course as the edit screens read it.</li>
 * <li>/api/getCourseDeleteUrl: id = course id -> 0; 12002; 12008 a student still learning it.</li>
 * <li>/api/getLessonSheet: id -> the days of the lessons of its published group courses, each lesson
 * {time, time_id = course id * 100 + period, state 1 past / 2 booked / 4 not booked, item = name};
 * /api/getLessonSheetList: time_ids -> data {title, list} of those lessons' students (paid orders).</li>
 * <li>/api/getList_one2one: id -> data {valid (orders_type 2, 3), over (4)} of its one-to-one orders.</li>
 * <li>/api/getSelectedShouKeTime: id -> data [{weekday, weekday_str, list}];
 * /api/getShouKeTime: id, list [{stime, etime, weekday}] replaces them; 131001 when a range is
 * empty, ill-formed or overlaps another of its day.</li>
 * <li>/api/getUserMajorCategory: the catalogue; /api/getUserMajorCategorySelected: id -> its chosen
 * majors as a tree; /api/getUserMajorAdd: JSON {id, list [{parent_name, son_name}]} replaces them.</li>
 * </ul>
 */
public final class CourseEndpoints implements Endpoints {

    private static final int PAGE_SIZE = 10;
    private static final String[] WEEK = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
    private static final List<String> PAID = Arrays.asList("2", "3", "4");

    private StandInServer server;
    private Store store;

    @Override
    public void register(StandInServer server) {
        this.server = server;
        this.store = server.store();
        server.route("/api/getCourseListUrl", this::list);
        server.route("/api/getAddCourse", this::add);
        server.route("/api/getLessonUpDate", this::update);
        server.route("/api/getFindCourse", this::find);
        server.route("/api/getCourseDeleteUrl", this::delete);
        server.route("/api/getLessonSheet", this::sheet);
        server.route("/api/getLessonSheetList", this::sheetList);
        server.route("/api/getList_one2one", this::one2one);
        server.route("/api/getSelectedShouKeTime", this::teachTimes);
        server.route("/api/getShouKeTime", this::saveTeachTimes);
        server.route("/api/getUserMajorCategory", req -> Reply.ok(catalogue()));
        server.route("/api/getUserMajorCategorySelected", req -> Reply.ok(tree(majorsOf(req.param("id")))));
        server.route("/api/getUserMajorAdd", this::saveMajors);
    }

    // ---- courses

    private Reply list(Req req) {
        String uid = req.param("id");
        List<JsonObject> all = store.findAll("courses", "uid", uid);
        all.sort((a, b) -> Long.compare(Long.parseLong(Store.str(b, "id")), Long.parseLong(Store.str(a, "id"))));
        int page = Math.max(1, Integer.parseInt(req.param("page", "1")));
        JsonArray rows = new JsonArray();
        int published = 0;
        for (JsonObject c : all) {
            published += "2".equals(Store.str(c, "save_type")) ? 1 : 0;
        }
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(all.size(), page * PAGE_SIZE); i++) {
            JsonObject c = all.get(i);
            boolean group = "1".equals(Store.str(c, "course_type"));
            boolean pub = "2".equals(Store.str(c, "save_type"));
            JsonObject r = new JsonObject();
            r.addProperty("course_id", Store.str(c, "id"));
            r.addProperty("course_type_id", Store.str(c, "course_type"));
            r.addProperty("course_type", group ? "班课" : "一对一");
            r.addProperty("title", Store.str(c, "course_name"));
            r.addProperty("publish_state", pub ? "1" : "4");
            r.addProperty("publish_state_str", pub ? "已发布" : "未发布");
            String begin = text(c, "begin_time");
            r.addProperty("begin", group && begin.length() >= 16 ? begin.substring(0, 16) : "");
            r.addProperty("price", text(c, "price"));
            r.addProperty("old_price", text(c, "old_price"));
            r.addProperty("teach_way", "机构教室");
            r.addProperty("age_group", text(c, "age_min").isEmpty() ? "" : text(c, "age_min") + " - " + text(c, "age_max") + "岁");
            JsonArray pics = c.getAsJsonArray("pics");
            r.addProperty("img", pics.size() > 0 ? server.url(Store.str(pics.get(0).getAsJsonObject(), "path")) : "");
            rows.add(r);
        }
        JsonObject data = new JsonObject();
        data.addProperty("desc", "共" + all.size() + "门课程，已发布" + published + "门");
        data.add("list", rows);
        return Reply.ok(data);
    }

    private Reply add(Req req) throws Exception {
        String uid = req.param("id");
        if (store.accountById(uid) == null) {
            return Reply.error(1, "机构不存在");
        }
        if ("1".equals(req.param("step"))) {
            String name = req.param("course_name", "").trim();
            if (name.length() < 2) {
                return Reply.error(12001, "课程名称不能少于2个字");
            }
            String type = req.param("course_type");
            if (!"1".equals(type) && !"2".equals(type)) {
                return Reply.error(12004, "课程类型不正确");
            }
            JsonObject c = owned(req.param("course_id"), uid);
            if (c == null) {
                c = new JsonObject();
                c.addProperty("id", store.nextId("courses"));
                c.addProperty("uid", uid);
                c.addProperty("save_type", "1");
                c.add("pics", new JsonArray());
                c.add("syllabus", new JsonArray());
                c.addProperty("ctime", Store.now());
                store.list("courses").add(c);
            }
            c.addProperty("course_name", name);
            c.addProperty("course_type", type);
            c.addProperty("cate_ids", req.param("cate_ids", ""));
            JsonObject data = new JsonObject();
            data.addProperty("insert_id", Store.str(c, "id"));
            return Reply.ok(data);
        }
        JsonObject c = owned(req.param("course_id"), uid);
        if (c == null) {
            return Reply.error(12002, "课程不存在");
        }
        if ("2".equals(req.param("step"))) {
            try {
                if ("1".equals(Store.str(c, "course_type")) && parseTime(req.param("begin_time")).before(new Date())) {
                    return Reply.error(12005, "开课时间已过");
                }
            } catch (ParseException e) {
                return Reply.error(12004, "信息填写不正确");
            }
            Reply bad = fields(req, c);
            return bad != null ? bad : Reply.ok();
        }
        return outline(req, c);
    }

    private Reply update(Req req) throws Exception {
        JsonObject c = store.find("courses", "id", req.param("course_id"));
        if (c == null || (req.has("id") && !req.param("id").equals(Store.str(c, "uid")))) {
            return Reply.error(12002, "课程不存在");
        }
        if (req.param("course_name", "").trim().length() < 2) {
            return Reply.error(12001, "课程名称不能少于2个字");
        }
        Reply bad = fields(req, c);
        if (bad != null) {
            return bad;
        }
        c.addProperty("course_name", req.param("course_name").trim());
        if (req.has("cate_ids")) {
            c.addProperty("cate_ids", req.param("cate_ids"));
        }
        JsonArray del = JsonParser.parseString(req.param("del_img_ids", "[]")).getAsJsonArray();
        JsonArray kept = new JsonArray();
        for (JsonElement p : c.getAsJsonArray("pics")) {
            if (!del.contains(p.getAsJsonObject().get("id"))) {
                kept.add(p);
            }
        }
        c.add("pics", kept);
        return outline(req, c);
    }

    /** Step 2 fields (also on update): checked, then stored. Null when all is well. */
    private Reply fields(Req req, JsonObject c) {
        boolean group = "1".equals(Store.str(c, "course_type"));
        try {
            if (Integer.parseInt(req.param("age_min")) > Integer.parseInt(req.param("age_max"))
                    || group && Integer.parseInt(req.param("student_min")) > Integer.parseInt(req.param("student_max"))) {
                return Reply.error(12003, group ? "最少人数或最小年龄不能大于最大值" : "最小年龄不能大于最大年龄");
            }
            if (Integer.parseInt(req.param("period_num")) <= 0 || Integer.parseInt(req.param("period_length")) <= 0) {
                return Reply.error(12004, "课时数和每课时时长须大于0");
            }
            Double.parseDouble(req.param("old_price"));
            Double.parseDouble(req.param("price"));
            if (group) {
                parseTime(req.param("begin_time"));
            }
        } catch (RuntimeException | ParseException e) {
            return Reply.error(12004, "信息填写不正确");
        }
        for (String f : new String[] {"age_min", "age_max", "period_num", "period_length", "old_price", "price"}) {
            c.addProperty(f, req.param(f));
        }
        String rate = req.param("discount_rate", "100");
        c.addProperty("discount_rate", "0".equals(rate) ? "100" : rate);
        if (group) {
            c.addProperty("student_min", req.param("student_min"));
            c.addProperty("student_max", req.param("student_max"));
            c.addProperty("begin_time", new SimpleDateFormat(Store.DATE_TIME, Locale.CHINA).format(parseTimeQuietly(req.param("begin_time"))));
            c.addProperty("discount", req.param("discount", ""));
        } else {
            JsonArray packages = JsonParser.parseString(req.param("discount", "[]")).getAsJsonArray();
            int n = 0;
            for (JsonElement e : packages) {
                e.getAsJsonObject().addProperty("id", Store.str(c, "id") + "0" + (++n));
            }
            c.add("discount", packages);
        }
        return null;
    }

    /** Step 3 (also on update): outline, texts, new pictures and the save type. */
    private Reply outline(Req req, JsonObject c) throws Exception {
        boolean group = "1".equals(Store.str(c, "course_type"));
        JsonArray syllabus = new JsonArray();
        for (JsonElement e : JsonParser.parseString(req.param("syllabus", "[]")).getAsJsonArray()) {
            JsonObject s = e.getAsJsonObject();
            if (!group) {
                s.addProperty("id", Store.str(c, "id") + "0" + Store.str(s, "period"));
                s.addProperty("stime", "");
                s.addProperty("etime", "");
            }
            syllabus.add(s);
        }
        JsonArray pics = JsonParser.parseString(req.param("pics", "[]")).getAsJsonArray();
        String saveType = req.param("save_type", "1");
        if ("2".equals(saveType)) {
            JsonObject boss = store.accountById(Store.str(c, "uid")).getAsJsonObject("auth_boss");
            if (boss == null || !"3".equals(Store.str(boss, "state"))) {
                return Reply.error(12006, "负责人认证通过后才能发布课程");
            }
            if (c.getAsJsonArray("pics").size() + pics.size() == 0
                    || syllabus.size() != Integer.parseInt(text(c, "period_num").isEmpty() ? "0" : text(c, "period_num"))
                    || req.param("info", "").trim().isEmpty()) {
                return Reply.error(12007, "课程照片、大纲或详细介绍不完整,不能发布");
            }
        }
        for (JsonElement p : pics) {
            JsonObject photo = new JsonObject();
            photo.addProperty("id", nextPicId());
            photo.addProperty("path", server.saveBase64(p.getAsString(), "jpg"));
            c.getAsJsonArray("pics").add(photo);
        }
        c.add("syllabus", syllabus);
        c.addProperty("intro", req.param("intro", ""));
        c.addProperty("info", req.param("info", ""));
        c.addProperty("save_type", saveType);
        return Reply.ok();
    }

    private Reply find(Req req) {
        JsonObject c = store.find("courses", "id", req.param("course_id"));
        if (c == null) {
            return Reply.error(12002, "课程不存在");
        }
        boolean group = "1".equals(Store.str(c, "course_type"));
        JsonObject d = new JsonObject();
        d.addProperty("course_id", Store.str(c, "id"));
        for (String f : new String[] {"course_name", "course_type", "age_min", "age_max", "student_min", "student_max",
                "begin_time", "period_num", "period_length", "price", "old_price", "intro", "info", "save_type", "uid", "ctime"}) {
            d.addProperty(f, text(c, f));
        }
        d.addProperty("discount_rate", text(c, "discount_rate").isEmpty() ? "100" : text(c, "discount_rate"));
        d.addProperty("course_type_str", group ? "班课" : "一对一");
        d.addProperty("teach_way", "7");
        d.addProperty("teach_way_str", "机构教室");
        d.addProperty("save_type_str", "2".equals(Store.str(c, "save_type")) ? "已发布" : "未发布");
        JsonArray fn = tree(catesOf(c));
        d.add("fn_android", fn);
        d.addProperty("cate_name", treeText(fn));
        JsonArray pics = new JsonArray();
        for (JsonElement p : c.getAsJsonArray("pics")) {
            JsonObject photo = p.getAsJsonObject().deepCopy();
            photo.addProperty("path", server.url(Store.str(photo, "path")));
            pics.add(photo);
        }
        d.add("pics", pics);
        JsonElement discount = c.get("discount");
        if (group) {
            d.addProperty("discount", discount == null ? "" : discount.getAsString());
        } else {
            JsonArray packages = discount == null || !discount.isJsonArray() ? new JsonArray() : discount.getAsJsonArray();
            d.add("discount", packages);
            d.addProperty("is_discount", packages.size() > 0 ? "有优惠（点击设置优惠信息）" : "无优惠（点击设置优惠信息）");
        }
        d.add("syllabus", c.getAsJsonArray("syllabus"));
        return Reply.ok(d);
    }

    private Reply delete(Req req) {
        JsonObject c = store.find("courses", "id", req.param("id"));
        if (c == null) {
            return Reply.error(12002, "课程不存在");
        }
        for (JsonObject o : ordersOf(c)) {
            if ("2".equals(Store.str(o, "orders_type")) || "3".equals(Store.str(o, "orders_type"))) {
                return Reply.error(12008, "该课程还有学员在学习，不能删除");
            }
        }
        store.list("courses").remove(c);
        return Reply.ok();
    }

    // ---- timetable

    private Reply sheet(Req req) throws ParseException {
        Map<String, JsonObject> days = new TreeMap<>();
        for (JsonObject c : store.findAll("courses", "uid", req.param("id"))) {
            if (!"1".equals(Store.str(c, "course_type")) || !"2".equals(Store.str(c, "save_type"))) {
                continue;
            }
            boolean booked = !paidOrders(c).isEmpty();
            for (JsonElement e : c.getAsJsonArray("syllabus")) {
                JsonObject s = e.getAsJsonObject();
                String date = Store.str(s, "courseDate");
                JsonObject day = days.get(date);
                if (day == null) {
                    day = new JsonObject();
                    day.addProperty("date", date);
                    Calendar cal = Calendar.getInstance(Locale.CHINA);
                    cal.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(date));
                    day.addProperty("weekday", WEEK[cal.get(Calendar.DAY_OF_WEEK) - 1]);
                    for (String part : new String[] {"am", "pm", "evening"}) {
                        day.add(part, new JsonArray());
                    }
                    days.put(date, day);
                }
                String begin = Store.str(s, "courseBeginTime");
                boolean past = parseTime(date + " " + Store.str(s, "courseEndTime")).before(new Date());
                JsonObject t = new JsonObject();
                t.addProperty("time", begin + "-" + Store.str(s, "courseEndTime"));
                t.addProperty("time_id", Long.parseLong(Store.str(c, "id")) * 100 + Long.parseLong(Store.str(s, "period")));
                t.addProperty("state", past ? "1" : booked ? "2" : "4");
                t.addProperty("item", Store.str(c, "course_name"));
                day.getAsJsonArray(begin.compareTo("12:00") < 0 ? "am" : begin.compareTo("18:00") < 0 ? "pm" : "evening").add(t);
            }
        }
        JsonArray data = new JsonArray();
        days.values().forEach(data::add);
        return Reply.ok(data);
    }

    private Reply sheetList(Req req) {
        JsonArray list = new JsonArray();
        String date = "";
        for (JsonElement id : JsonParser.parseString(req.param("time_ids", "[]")).getAsJsonArray()) {
            long timeId = id.getAsLong();
            JsonObject c = store.find("courses", "id", String.valueOf(timeId / 100));
            if (c == null) {
                continue;
            }
            for (JsonElement e : c.getAsJsonArray("syllabus")) {
                JsonObject s = e.getAsJsonObject();
                if (!String.valueOf(timeId % 100).equals(Store.str(s, "period"))) {
                    continue;
                }
                date = Store.str(s, "courseDate");
                for (JsonObject o : paidOrders(c)) {
                    JsonObject r = new JsonObject();
                    JsonObject buyer = store.find("visitors", "id", Store.str(o, "buyer_uid"));
                    r.addProperty("img", buyer == null ? "" : server.url(Store.str(buyer, "headimg")));
                    r.addProperty("course_name", Store.str(c, "course_name"));
                    r.addProperty("student", Store.str(o, "buyer_name"));
                    int total = Integer.parseInt(text(o, "goods_num"));
                    r.addProperty("period_total", String.valueOf(total));
                    r.addProperty("period_remain", String.valueOf(total - Integer.parseInt(text(o, "confirmed_num").isEmpty() ? "0" : text(o, "confirmed_num"))));
                    r.addProperty("stime", date + " " + Store.str(s, "courseBeginTime"));
                    list.add(r);
                }
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("title", date + " 上课学员（" + list.size() + "人）");
        data.add("list", list);
        return Reply.ok(data);
    }

    private Reply one2one(Req req) {
        JsonArray valid = new JsonArray();
        JsonArray over = new JsonArray();
        for (JsonObject o : store.findAll("orders", "seller_uid", req.param("id"))) {
            String type = Store.str(o, "orders_type");
            if (!"1".equals(Store.str(o, "goods_type")) || !PAID.contains(type)) {
                continue;
            }
            JsonObject c = store.find("courses", "id", Store.str(o, "goods_id"));
            JsonObject buyer = store.find("visitors", "id", Store.str(o, "buyer_uid"));
            JsonObject r = new JsonObject();
            r.addProperty("buyer", Store.str(o, "buyer_name"));
            r.addProperty("img", buyer == null ? "" : server.url(Store.str(buyer, "headimg")));
            r.addProperty("goods_name", c == null ? Store.str(o, "orders_name") : Store.str(c, "course_name"));
            r.addProperty("total", text(o, "goods_num"));
            r.addProperty("passed", text(o, "confirmed_num").isEmpty() ? "0" : text(o, "confirmed_num"));
            ("4".equals(type) ? over : valid).add(r);
        }
        JsonObject data = new JsonObject();
        data.add("valid", valid);
        data.add("over", over);
        return Reply.ok(data);
    }

    // ---- teaching times

    private Reply teachTimes(Req req) {
        JsonObject a = store.accountById(req.param("id"));
        JsonArray data = new JsonArray();
        for (int w = 0; w < 7; w++) {
            JsonArray list = new JsonArray();
            if (a != null && a.has("teach_times")) {
                for (JsonElement e : a.getAsJsonArray("teach_times")) {
                    if (String.valueOf(w).equals(Store.str(e.getAsJsonObject(), "weekday"))) {
                        list.add(e);
                    }
                }
            }
            if (list.size() > 0) {
                JsonObject day = new JsonObject();
                day.addProperty("weekday", String.valueOf(w));
                day.addProperty("weekday_str", WEEK[w]);
                day.add("list", list);
                data.add(day);
            }
        }
        return Reply.ok(data);
    }

    private Reply saveTeachTimes(Req req) {
        JsonObject a = store.accountById(req.param("id"));
        JsonArray list;
        try {
            list = JsonParser.parseString(req.param("list", "[]")).getAsJsonArray();
        } catch (RuntimeException e) {
            list = new JsonArray();
        }
        JsonArray times = new JsonArray();
        StringBuilder text = new StringBuilder();
        for (int w = 0; w < 7; w++) {
            List<String[]> ranges = new ArrayList<>();
            for (JsonElement e : list) {
                JsonObject t = e.getAsJsonObject();
                if (String.valueOf(w).equals(Store.str(t, "weekday"))) {
                    ranges.add(new String[] {Store.str(t, "stime"), Store.str(t, "etime")});
                }
            }
            ranges.sort((x, y) -> String.valueOf(x[0]).compareTo(String.valueOf(y[0])));
            for (int i = 0; i < ranges.size(); i++) {
                String[] r = ranges.get(i);
                if (r[0] == null || r[1] == null || !r[0].matches("\\d\\d:\\d\\d") || !r[1].matches("\\d\\d:\\d\\d")
                        || r[0].compareTo(r[1]) >= 0 || i > 0 && ranges.get(i - 1)[1].compareTo(r[0]) > 0) {
                    return Reply.error(131001, "授课时间不正确");
                }
                JsonObject t = new JsonObject();
                t.addProperty("id", String.valueOf(times.size() + 1));
                t.addProperty("weekday", String.valueOf(w));
                t.addProperty("stime", r[0]);
                t.addProperty("etime", r[1]);
                t.addProperty("ctime", Store.now());
                times.add(t);
                text.append(text.length() > 0 ? "、" : "").append(WEEK[w]).append(' ').append(r[0]).append('-').append(r[1]);
            }
        }
        if (a == null || times.size() != list.size() || times.size() == 0) {
            return Reply.error(131001, "授课时间不正确");
        }
        a.add("teach_times", times);
        a.addProperty("teach_time", text.toString());
        return Reply.ok();
    }

    // ---- majors

    private JsonArray catalogue() {
        JsonArray all = store.list("majors").deepCopy();
        for (JsonElement p : all) {
            p.getAsJsonObject().addProperty("icon", server.url(Store.str(p.getAsJsonObject(), "icon")));
        }
        return all;
    }

    private Reply saveMajors(Req req) {
        JsonObject a = store.accountById(req.param("id"));
        if (a == null) {
            return Reply.error(1, "机构不存在");
        }
        JsonArray majors = new JsonArray();
        for (JsonElement e : req.jsonObject().getAsJsonArray("list")) {
            JsonObject m = e.getAsJsonObject();
            if (Store.str(m, "parent_name") == null || text(m, "son_name").trim().isEmpty()) {
                return Reply.error(12004, "科目名称不能为空");
            }
            if (!majors.contains(m)) {
                majors.add(m);
            }
        }
        a.add("majors", majors);
        a.addProperty("teach_major", treeText(tree(majors)));
        return Reply.ok(majors);
    }

    /** The account's chosen majors [{parent_name, son_name}]. */
    private JsonArray majorsOf(String uid) {
        JsonObject a = store.accountById(uid);
        return a != null && a.has("majors") ? a.getAsJsonArray("majors") : new JsonArray();
    }

    /** A course's categories (cate_ids: catalogue ids, or names of its institution's own majors) as names. */
    private JsonArray catesOf(JsonObject c) {
        JsonArray r = new JsonArray();
        for (String id : text(c, "cate_ids").split(",")) {
            for (JsonElement p : store.list("majors")) {
                for (JsonElement s : p.getAsJsonObject().getAsJsonArray("data")) {
                    if (id.equals(Store.str(s.getAsJsonObject(), "id"))) {
                        r.add(pair(Store.str(p.getAsJsonObject(), "cname"), Store.str(s.getAsJsonObject(), "cname")));
                    }
                }
            }
            for (JsonElement m : majorsOf(Store.str(c, "uid"))) {
                if (id.equals(Store.str(m.getAsJsonObject(), "son_name"))) {
                    r.add(m);
                }
            }
        }
        return r;
    }

    /** [{parent_name, son_name}] as the two-level Subject tree: catalogue nodes, or nodes with the name as id. */
    private JsonArray tree(JsonArray pairs) {
        Map<String, JsonObject> parents = new java.util.LinkedHashMap<>();
        for (JsonElement e : pairs) {
            String pName = Store.str(e.getAsJsonObject(), "parent_name");
            String sName = Store.str(e.getAsJsonObject(), "son_name");
            JsonObject known = store.find("majors", "cname", pName);
            JsonObject parent = parents.get(pName);
            if (parent == null) {
                parent = node(known == null ? pName : Store.str(known, "id"), pName, "0", "1");
                parent.add("data", new JsonArray());
                parents.put(pName, parent);
            }
            JsonObject son = node(sName, sName, Store.str(parent, "id"), "2");
            for (JsonElement s : known == null ? new JsonArray() : known.getAsJsonArray("data")) {
                if (sName.equals(Store.str(s.getAsJsonObject(), "cname"))) {
                    son = s.getAsJsonObject().deepCopy();
                }
            }
            parent.getAsJsonArray("data").add(son);
        }
        JsonArray r = new JsonArray();
        parents.values().forEach(r::add);
        return r;
    }

    /** "音乐-钢琴、美术-素描", as the app's SubjectUtils.getString shows a choice. */
    private static String treeText(JsonArray tree) {
        StringBuilder b = new StringBuilder();
        for (JsonElement p : tree) {
            for (JsonElement s : p.getAsJsonObject().getAsJsonArray("data")) {
                b.append(b.length() > 0 ? "、" : "").append(Store.str(p.getAsJsonObject(), "cname"))
                        .append('-').append(Store.str(s.getAsJsonObject(), "cname"));
            }
        }
        return b.toString();
    }

    // ---- helpers

    private JsonObject owned(String courseId, String uid) {
        JsonObject c = store.find("courses", "id", courseId);
        return c != null && uid != null && uid.equals(Store.str(c, "uid")) ? c : null;
    }

    private List<JsonObject> ordersOf(JsonObject c) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject o : store.findAll("orders", "goods_id", Store.str(c, "id"))) {
            if (!"3".equals(Store.str(o, "goods_type"))) {
                r.add(o);
            }
        }
        return r;
    }

    private List<JsonObject> paidOrders(JsonObject c) {
        List<JsonObject> r = ordersOf(c);
        r.removeIf(o -> !PAID.contains(Store.str(o, "orders_type")));
        return r;
    }

    private String nextPicId() {
        long max = 0;
        for (JsonObject c : store.objects("courses")) {
            for (JsonElement p : c.getAsJsonArray("pics")) {
                max = Math.max(max, Long.parseLong(Store.str(p.getAsJsonObject(), "id")));
            }
        }
        return String.valueOf(max + 1);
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

    private static JsonObject pair(String parent, String son) {
        JsonObject o = new JsonObject();
        o.addProperty("parent_name", parent);
        o.addProperty("son_name", son);
        return o;
    }

    private static String text(JsonObject o, String field) {
        String s = Store.str(o, field);
        return s == null ? "" : s;
    }

    /** "yyyy-MM-dd HH:mm[:ss]". */
    private static Date parseTime(String s) throws ParseException {
        if (s == null) {
            throw new ParseException("no time", 0);
        }
        return new SimpleDateFormat(s.length() > 16 ? Store.DATE_TIME : "yyyy-MM-dd HH:mm", Locale.CHINA).parse(s);
    }

    private static Date parseTimeQuietly(String s) {
        try {
            return parseTime(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
