package cn.lanvevia.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Part of the stand-in for the app's server: the orders and comments area (orders.json "orders",
 * comments.json "comments"). An order record holds the fields of the app's Order bean (JSON names)
 * plus "seller_uid", the institution that sold it; missing counters/flags are answered with their
 * starting values (see {@link #view}). Order phase "orders_type": 1 待付款, 2 未开课, 3 已开课,
 * 4 已完成, 5 已取消; fine state "orders_state" (5 cancelled, 6 payment timeout, 7 closed, 10 refunded).
 * A comment record: from_uid/from_user, to_uid/to_user_name, orders_id, pid, for_name, is_room,
 * overall (1 非常好 / 2 挺好 / 3 差), com_one/two/three (stars 1-5), info, time, is_com ("0" = may
 * still be edited, once). Routes (all take token; uid/id = the institution):
 * <ul>
 * <li>/api/getOrderSelectUrl: uid, type, [page], [keyword] -> {list, summary{type, keyword, page,
 * total_page, data_num}}, {@link #PAGE} orders a page, newest first; keyword in name, sn or buyer.</li>
 * <li>/api/getOrderMidifyPriceUrl: orders_id, total_pay (unpaid orders only).</li>
 * <li>/api/getOrderCloseUrl: orders_id, cause (unpaid only) -> phase 5, state 7, close_time, over_reason.</li>
 * <li>/api/getOrderCourseConfirmUrl: orders_id, confirm_num (confirmed_num &lt; n &lt;= goods_num, no
 * refund pending) -> confirming_num = n, refusal cleared; a 未开课 order becomes 已开课 (begin_time).</li>
 * <li>/api/getOrderRefundUrl: orders_id, [refuse] (a pending refund request): without refuse agree
 * (refund_state 2, phase 5, state 10, refund_time), with it refuse (refund_state 3, refund_refuse_cause).</li>
 * <li>/api/getCommentSelectUrl (JSON body): id, tag org_receive | org_send, page -> counts, rate_best,
 * whole_avg, stay_num and comment{best, well, poor} ({@link #PAGE} a grade per page).</li>
 * <li>/api/getCommentPeddingUrl: id -> the finished orders the institution has not commented on.</li>
 * <li>/api/getCommentAddUrl: all_com, com_one..three, info, from_id, to_id, com_type, pid, orders_id
 * (a finished, uncommented order of from_id) -> comment stored, order is_comment "1".</li>
 * <li>/api/getCommentUpdateUrl: all_com, com_one..three, info, uid, id (own comment with is_com "0").</li>
 * </ul>
 */
public final class OrderEndpoints implements Endpoints {

    static final int PAGE = 5;
    private static final String[] STATE_STR = {"", "待付款", "未开课", "已开课", "已完成", "已取消", "支付超时", "已关闭", "", "", "已退款"};
    private static final String[] GRADE = {"", "非常好", "挺好", "差"};

    private StandInServer server;
    private Store store;

    @Override
    public void register(StandInServer server) {
        this.server = server;
        this.store = server.store();
        server.route("/api/getOrderSelectUrl", this::orders);
        server.route("/api/getOrderMidifyPriceUrl", this::price);
        server.route("/api/getOrderCloseUrl", this::close);
        server.route("/api/getOrderCourseConfirmUrl", this::confirm);
        server.route("/api/getOrderRefundUrl", this::refund);
        server.route("/api/getCommentSelectUrl", this::comments);
        server.route("/api/getCommentPeddingUrl", this::pending);
        server.route("/api/getCommentAddUrl", this::addComment);
        server.route("/api/getCommentUpdateUrl", this::updateComment);
    }

    private Reply orders(Req req) {
        String type = req.param("type", "");
        String keyword = req.param("keyword", "");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject o : store.findAll("orders", "seller_uid", req.param("uid"))) {
            if ((type.isEmpty() || type.equals(Store.str(o, "orders_type")))
                    && (keyword.isEmpty() || (Store.str(o, "orders_name") + Store.str(o, "orders_sn") + Store.str(o, "buyer_name")).contains(keyword))) {
                found.add(o);
            }
        }
        found.sort(Comparator.comparing((JsonObject o) -> Store.str(o, "ctime")).reversed());
        int page = Math.max(1, Integer.parseInt(req.param("page", "1")));
        JsonArray list = new JsonArray();
        for (JsonObject o : slice(found, page)) {
            list.add(view(o));
        }
        JsonObject summary = new JsonObject();
        summary.addProperty("type", type);
        summary.addProperty("keyword", keyword);
        summary.addProperty("page", String.valueOf(page));
        summary.addProperty("total_page", String.valueOf((found.size() + PAGE - 1) / PAGE));
        summary.addProperty("data_num", String.valueOf(found.size()));
        JsonObject data = new JsonObject();
        data.add("list", list);
        data.add("summary", summary);
        return Reply.ok(data);
    }

    /** The order as the app reads it: starting values for missing fields, names and absolute picture URLs. */
    private JsonObject view(JsonObject o) {
        JsonObject v = o.deepCopy();
        for (String[] d : new String[][] {{"refund_state", "0"}, {"confirmed_num", "0"}, {"confirming_num", "0"},
                {"is_refuse_confirm", "0"}, {"is_comment", "0"}, {"com_type", "2"}}) {
            if (Store.str(v, d[0]) == null) {
                v.addProperty(d[0], d[1]);
            }
        }
        if (Store.str(v, "seller_name") == null) {
            v.addProperty("seller_name", Store.str(store.accountById(Store.str(o, "seller_uid")), "org_name"));
        }
        int state = Integer.parseInt(Store.str(v, "orders_state"));
        v.addProperty("orders_state_str", state < STATE_STR.length ? STATE_STR[state] : "");
        String img = Store.str(v, "orders_img");
        v.remove("orders_img");
        if (img != null && !img.isEmpty()) {
            v.addProperty("orders_img", server.url(img));
        }
        return v;
    }

    /** The order of this institution, or null. */
    private JsonObject order(Req req) {
        JsonObject o = store.find("orders", "orders_id", req.param("orders_id"));
        return o != null && Store.str(o, "seller_uid").equals(req.param("uid")) ? o : null;
    }

    private Reply price(Req req) {
        JsonObject o = order(req);
        if (o == null) {
            return Reply.error(2001, "订单不存在");
        }
        if (!"1".equals(Store.str(o, "orders_type"))) {
            return Reply.error(2002, "只能修改待付款订单的价格");
        }
        BigDecimal pay;
        try {
            pay = new BigDecimal(req.param("total_pay", "").trim());
        } catch (NumberFormatException e) {
            return Reply.error(2003, "价格格式不正确");
        }
        if (pay.signum() < 0) {
            return Reply.error(2003, "价格格式不正确");
        }
        o.addProperty("total_pay", pay.setScale(2, RoundingMode.HALF_UP).toPlainString());
        return Reply.api(0, "修改成功", null);
    }

    private Reply close(Req req) {
        JsonObject o = order(req);
        if (o == null) {
            return Reply.error(2001, "订单不存在");
        }
        String cause = req.param("cause", "").trim();
        if (cause.isEmpty()) {
            return Reply.error(2004, "请输入关闭理由");
        }
        if (!"1".equals(Store.str(o, "orders_type"))) {
            return Reply.error(2005, "只能关闭待付款的订单");
        }
        o.addProperty("orders_type", "5");
        o.addProperty("orders_state", "7");
        o.addProperty("close_time", Store.now());
        o.addProperty("over_reason", cause);
        return Reply.api(0, "关闭成功", null);
    }

    private Reply confirm(Req req) {
        JsonObject o = order(req);
        if (o == null) {
            return Reply.error(2001, "订单不存在");
        }
        String type = Store.str(o, "orders_type");
        if (!"2".equals(type) && !"3".equals(type)) {
            return Reply.error(2006, "该订单不能确认上课");
        }
        if ("1".equals(Store.str(o, "refund_state"))) {
            return Reply.error(2007, "买家申请退款中，请先处理退款");
        }
        int n;
        try {
            n = Integer.parseInt(req.param("confirm_num", ""));
        } catch (NumberFormatException e) {
            return Reply.error(2008, "课时数不正确");
        }
        String confirmed = Store.str(o, "confirmed_num");
        if (n <= (confirmed == null ? 0 : Integer.parseInt(confirmed)) || n > Integer.parseInt(Store.str(o, "goods_num"))) {
            return Reply.error(2008, "课时数不正确");
        }
        o.addProperty("confirming_num", String.valueOf(n));
        o.addProperty("is_refuse_confirm", "0");
        o.remove("confirm_refuse_cause");
        if ("2".equals(type)) {
            o.addProperty("orders_type", "3");
            o.addProperty("orders_state", "3");
            o.addProperty("begin_time", Store.now());
        }
        return Reply.api(0, "确认成功", null);
    }

    private Reply refund(Req req) {
        JsonObject o = order(req);
        if (o == null) {
            return Reply.error(2001, "订单不存在");
        }
        if (!"1".equals(Store.str(o, "refund_state"))) {
            return Reply.error(2009, "没有待处理的退款申请");
        }
        String refuse = req.param("refuse");
        if (refuse == null) {
            o.addProperty("refund_state", "2");
            o.addProperty("orders_type", "5");
            o.addProperty("orders_state", "10");
            o.addProperty("refund_time", Store.now());
        } else if (refuse.trim().isEmpty()) {
            return Reply.error(2010, "拒绝理由不能空");
        } else {
            o.addProperty("refund_state", "3");
            o.addProperty("refund_refuse_cause", refuse.trim());
        }
        return Reply.api(0, "处理成功", null);
    }

    private Reply comments(Req req) {
        String uid = req.param("id");
        String tag = req.param("tag", "");
        String field = "org_receive".equals(tag) ? "to_uid" : "org_send".equals(tag) ? "from_uid" : null;
        if (field == null) {
            return Reply.error(2011, "评价类别不正确");
        }
        List<JsonObject> all = store.findAll("comments", field, uid);
        all.sort(Comparator.comparing((JsonObject c) -> Store.str(c, "time")).reversed());
        int page = Math.max(1, Integer.parseInt(req.param("page", "1")));
        JsonObject pool = new JsonObject();
        int[] num = new int[4];
        double stars = 0;
        for (int g = 1; g <= 3; g++) {
            List<JsonObject> grade = new ArrayList<>();
            for (JsonObject c : all) {
                if (String.valueOf(g).equals(Store.str(c, "overall"))) {
                    grade.add(c);
                }
            }
            num[g] = grade.size();
            JsonArray list = new JsonArray();
            for (JsonObject c : slice(grade, page)) {
                JsonObject v = c.deepCopy();
                v.addProperty("com", GRADE[g]);
                list.add(v);
            }
            pool.add(new String[] {"", "best", "well", "poor"}[g], list);
        }
        for (JsonObject c : all) {
            stars += (Integer.parseInt(Store.str(c, "com_one")) + Integer.parseInt(Store.str(c, "com_two"))
                    + Integer.parseInt(Store.str(c, "com_three"))) / 3.0;
        }
        JsonObject data = new JsonObject();
        data.addProperty("best_num", String.valueOf(num[1]));
        data.addProperty("well_num", String.valueOf(num[2]));
        data.addProperty("poor_num", String.valueOf(num[3]));
        data.addProperty("stay_num", String.valueOf(waiting(uid).size()));
        data.addProperty("total", String.valueOf(all.size()));
        data.addProperty("rate_best", String.valueOf(all.isEmpty() ? 0 : num[1] * 100 / all.size()));
        data.addProperty("whole_avg", String.format("%.1f", all.isEmpty() ? 0 : stars / all.size()));
        data.add("comment", pool);
        return Reply.ok(data);
    }

    /** The finished orders of the institution that it has not commented on yet. */
    private List<JsonObject> waiting(String uid) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject o : store.findAll("orders", "seller_uid", uid)) {
            if ("4".equals(Store.str(o, "orders_type")) && !"1".equals(Store.str(o, "is_comment"))) {
                r.add(view(o));
            }
        }
        return r;
    }

    private Reply pending(Req req) {
        JsonArray list = new JsonArray();
        for (JsonObject o : waiting(req.param("id"))) {
            JsonObject w = new JsonObject();
            w.addProperty("id", Store.str(o, "orders_id"));
            w.addProperty("goods_id", Store.str(o, "goods_id"));
            w.addProperty("goods_name", Store.str(o, "orders_name"));
            w.addProperty("goods_type", Store.str(o, "goods_type"));
            w.addProperty("img", Store.str(o, "orders_img"));
            w.addProperty("buyer", Store.str(o, "buyer_name"));
            w.addProperty("buyer_uid", Store.str(o, "buyer_uid"));
            w.addProperty("seller_uid", Store.str(o, "seller_uid"));
            w.addProperty("last_confirm_time", Store.str(o, "complete_time"));
            w.addProperty("com_type", "2");
            list.add(w);
        }
        return Reply.ok(list);
    }

    /** Checks the grade, stars and text of an add/update and writes them on the comment; an error reply or null. */
    private static Reply grade(Req req, JsonObject c) {
        String all = req.param("all_com", "");
        if (!all.matches("[123]")) {
            return Reply.error(2012, "请选择总体评价");
        }
        String[] stars = {req.param("com_one", ""), req.param("com_two", ""), req.param("com_three", "")};
        for (String s : stars) {
            if (!s.matches("[1-5]")) {
                return Reply.error(2013, "评分应为1到5分");
            }
        }
        String info = req.param("info", "").trim();
        if (info.isEmpty()) {
            return Reply.error(2014, "请输入评论内容");
        }
        c.addProperty("overall", all);
        c.addProperty("com_one", stars[0]);
        c.addProperty("com_two", stars[1]);
        c.addProperty("com_three", stars[2]);
        c.addProperty("info", info);
        return null;
    }

    private Reply addComment(Req req) {
        String from = req.param("from_id");
        JsonObject o = store.find("orders", "orders_id", req.param("orders_id"));
        if (o == null || !from.equals(Store.str(o, "seller_uid")) || !"4".equals(Store.str(o, "orders_type"))) {
            return Reply.error(2015, "订单未完成，不能评价");
        }
        if ("1".equals(Store.str(o, "is_comment"))) {
            return Reply.error(2016, "该订单已评价");
        }
        if (!Store.str(o, "buyer_uid").equals(req.param("to_id"))) {
            return Reply.error(2017, "评价对象不正确");
        }
        JsonObject c = new JsonObject();
        Reply bad = grade(req, c);
        if (bad != null) {
            return bad;
        }
        c.addProperty("id", store.nextId("comments"));
        c.addProperty("from_uid", from);
        c.addProperty("from_user", Store.str(store.accountById(from), "org_name"));
        c.addProperty("to_uid", Store.str(o, "buyer_uid"));
        c.addProperty("to_user_name", Store.str(o, "buyer_name"));
        c.addProperty("orders_id", Store.str(o, "orders_id"));
        c.addProperty("pid", req.param("pid"));
        c.addProperty("com_type", req.param("com_type"));
        c.addProperty("for_name", Store.str(o, "orders_name"));
        c.addProperty("is_room", "3".equals(Store.str(o, "goods_type")) ? "1" : "0");
        c.addProperty("time", Store.now());
        c.addProperty("is_com", "0");
        store.list("comments").add(c);
        o.addProperty("is_comment", "1");
        return Reply.api(0, "评价成功", null);
    }

    private Reply updateComment(Req req) {
        JsonObject c = store.find("comments", "id", req.param("id"));
        if (c == null || !Store.str(c, "from_uid").equals(req.param("uid"))) {
            return Reply.error(2018, "评价不存在");
        }
        if (!"0".equals(Store.str(c, "is_com"))) {
            return Reply.error(2019, "该评价已不能修改");
        }
        Reply bad = grade(req, c);
        if (bad != null) {
            return bad;
        }
        c.addProperty("is_com", "1");
        return Reply.api(0, "修改成功", null);
    }

    private static List<JsonObject> slice(List<JsonObject> all, int page) {
        int from = Math.min((page - 1) * PAGE, all.size());
        return all.subList(from, Math.min(from + PAGE, all.size()));
    }
}
