package cn.lanvevia.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Part of the stand-in for the app's server: the wallet and the students (wallet.json; students from
 * the "orders" list). State: "wallets" [{uid, cash_card}] (no record: the wallet is not opened) and
 * "daybook" [{id, uid, sn, trading (1 收入, 3 提现中, 4 提现成功), money, goods_name, pay_time, node,
 * daybook_state (1 已完成, 2 待处理, 3 处理中)}]; sent codes in "bind_vcodes" {mobile: code}. Routes
 * (form posts, "id" = the org's uid):
 * <ul>
 * <li>/api/getWalletCashInfoUrl (WalletMore): -> {fund_release_wait (income not yet released),
 * fund_release_all (income released), cash_card (the bound account, {} when none)}; 21401 no wallet.</li>
 * <li>/api/getWalletFundsFlowMingXiUrl (every flow) and /api/getWalletFundsFlowDaozhangUrl (the
 * released income): page ("0" = 1) -> {data_num, per_page, total_page, curr_page, info[]}, 10 a page,
 * newest first; time_day/time_hour from pay_time.</li>
 * <li>/api/getSendVertifyCodeUrl4BindCard: mobile of an institution -> a 6-digit code, kept and written
 * to the log; 21410 bad phone, 21411 unknown phone.</li>
 * <li>/api/getWalletAddaccountUrl, /api/getWalletUpdateaccountUrl (WalletMoreAddAccount): card_type
 * (1 微信, 2 支付宝), name, card_sn, openid, mobile, vcode -> cash_card stored (the wallet opened on
 * first add); 21412 wrong code, 21413 empty name/account, 21414 bad type, 21415 already bound (add),
 * 21416 none bound (update).</li>
 * <li>/api/getWalletDelaccountUrl: removes the account; 21416 none bound.</li>
 * <li>/api/getOrgStudent (MoreStudentManagerFragment): type "ing" (orders paid or started, orders_type
 * 2/3) or "over" (finished, 4); one row an order of a course sold by the org (goods_type 1/2):
 * {student (buyer_name), course (orders_name), major (the course's categories), student_id, student_role
 * "1", total, remain} (lessons: goods_num, goods_num - confirmed_num).</li>
 * </ul>
 */
public final class WalletEndpoints implements Endpoints {

    private static final int PER_PAGE = 10;
    private final Random random = new Random();
    private Store store;

    @Override
    public void register(StandInServer server) {
        this.store = server.store();
        server.route("/api/getWalletCashInfoUrl", this::cashInfo);
        server.route("/api/getWalletFundsFlowMingXiUrl", req -> flows(req, false));
        server.route("/api/getWalletFundsFlowDaozhangUrl", req -> flows(req, true));
        server.route("/api/getSendVertifyCodeUrl4BindCard", this::sendCode);
        server.route("/api/getWalletAddaccountUrl", req -> saveAccount(req, false));
        server.route("/api/getWalletUpdateaccountUrl", req -> saveAccount(req, true));
        server.route("/api/getWalletDelaccountUrl", this::deleteAccount);
        server.route("/api/getOrgStudent", this::students);
    }

    private JsonObject card(JsonObject wallet) {
        return wallet != null && wallet.has("cash_card") && wallet.get("cash_card").isJsonObject()
                ? wallet.getAsJsonObject("cash_card") : null;
    }

    private Reply cashInfo(Req req) {
        JsonObject wallet = store.find("wallets", "uid", req.param("id"));
        if (wallet == null) {
            return Reply.error(21401, "尚未开通钱包");
        }
        BigDecimal wait = BigDecimal.ZERO, all = BigDecimal.ZERO;
        for (JsonObject f : store.findAll("daybook", "uid", req.param("id"))) {
            if ("1".equals(Store.str(f, "trading"))) {
                BigDecimal m = new BigDecimal(Store.str(f, "money"));
                if ("1".equals(Store.str(f, "daybook_state"))) all = all.add(m); else wait = wait.add(m);
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("fund_release_wait", wait.setScale(2).toPlainString());
        data.addProperty("fund_release_all", all.setScale(2).toPlainString());
        JsonObject card = card(wallet);
        data.add("cash_card", card == null ? new JsonObject() : card);
        return Reply.ok(data);
    }

    private Reply flows(Req req, boolean released) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject f : store.findAll("daybook", "uid", req.param("id"))) {
            if (!released || ("1".equals(Store.str(f, "trading")) && "1".equals(Store.str(f, "daybook_state")))) {
                rows.add(f);
            }
        }
        rows.sort((a, b) -> Store.str(b, "pay_time").compareTo(Store.str(a, "pay_time")));
        int page = Math.max(1, Integer.parseInt(req.param("page", "0")));
        int total = Math.max(1, (rows.size() + PER_PAGE - 1) / PER_PAGE);
        JsonArray info = new JsonArray();
        for (int i = (page - 1) * PER_PAGE; i < Math.min(rows.size(), page * PER_PAGE); i++) {
            JsonObject f = rows.get(i).deepCopy();
            String[] time = Store.str(f, "pay_time").split(" ");
            f.addProperty("time_day", time[0]);
            f.addProperty("time_hour", time[1]);
            info.add(f);
        }
        JsonObject data = new JsonObject();
        data.addProperty("data_num", String.valueOf(rows.size()));
        data.addProperty("per_page", String.valueOf(PER_PAGE));
        data.addProperty("total_page", String.valueOf(total));
        data.addProperty("curr_page", String.valueOf(page));
        data.add("info", info);
        return Reply.ok(data);
    }

    private Reply sendCode(Req req) {
        String mobile = req.param("mobile", "");
        if (!mobile.matches("1\\d{10}")) {
            return Reply.error(21410, "手机号格式不正确");
        }
        if (store.accountByPhone(mobile, req.param("role")) == null) {
            return Reply.error(21411, "手机号未注册");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        store.object("bind_vcodes").addProperty(mobile, code);
        StandInServer.log("  bind-card code for " + mobile + ": " + code);
        return Reply.ok();
    }

    private Reply saveAccount(Req req, boolean update) {
        String uid = req.param("id");
        JsonObject account = store.accountById(uid);
        String mobile = req.param("mobile");
        JsonObject codes = store.object("bind_vcodes");
        if (account == null || mobile == null || !mobile.equals(Store.str(account, "mobile"))
                || req.param("vcode") == null || !req.param("vcode").equals(Store.str(codes, mobile))) {
            return Reply.error(21412, "验证码错误");
        }
        String type = req.param("card_type");
        if (req.param("name", "").isEmpty() || req.param("card_sn", "").isEmpty()) {
            return Reply.error(21413, "姓名和账号不能为空");
        }
        if (!"1".equals(type) && !"2".equals(type)) {
            return Reply.error(21414, "账号类型错误");
        }
        JsonObject wallet = store.find("wallets", "uid", uid);
        JsonObject old = card(wallet);
        if (!update && old != null) {
            return Reply.error(21415, "已绑定提现账号");
        }
        if (update && old == null) {
            return Reply.error(21416, "尚未绑定提现账号");
        }
        if (wallet == null) {
            wallet = new JsonObject();
            wallet.addProperty("uid", uid);
            store.list("wallets").add(wallet);
        }
        JsonObject card = new JsonObject();
        card.addProperty("id", old != null ? Store.str(old, "id") : String.valueOf(store.objects("wallets").size()));
        card.addProperty("card_type", type);
        card.addProperty("uid", uid);
        card.addProperty("card_sn", req.param("card_sn"));
        card.addProperty("openid", req.param("openid", ""));
        card.addProperty("name", req.param("name"));
        card.addProperty("card_type_str", "1".equals(type) ? "微信" : "支付宝");
        card.addProperty("ctime", Store.now());
        wallet.add("cash_card", card);
        codes.remove(mobile);
        return Reply.api(0, update ? "修改成功" : "添加成功", null);
    }

    private Reply deleteAccount(Req req) {
        JsonObject wallet = store.find("wallets", "uid", req.param("id"));
        if (card(wallet) == null) {
            return Reply.error(21416, "尚未绑定提现账号");
        }
        wallet.remove("cash_card");
        return Reply.api(0, "删除成功", null);
    }

    private Reply students(Req req) {
        boolean over = "over".equals(req.param("type"));
        JsonArray data = new JsonArray();
        for (JsonObject o : store.findAll("orders", "seller_uid", req.param("id"))) {
            String type = Store.str(o, "orders_type");
            if ("3".equals(Store.str(o, "goods_type")) || !(over ? "4".equals(type) : "2".equals(type) || "3".equals(type))) {
                continue;
            }
            int total = num(o, "goods_num");
            JsonObject s = new JsonObject();
            s.addProperty("student", Store.str(o, "buyer_name"));
            s.addProperty("course", Store.str(o, "orders_name"));
            s.addProperty("major", major(Store.str(o, "goods_id")));
            s.addProperty("student_id", Store.str(o, "buyer_uid"));
            s.addProperty("student_role", "1");
            s.addProperty("total", String.valueOf(total));
            s.addProperty("remain", String.valueOf(total - num(o, "confirmed_num")));
            data.add(s);
        }
        return Reply.ok(data);
    }

    /** The course's categories (course.json cate_ids: catalogue ids, or the names of the org's own majors) as names. */
    private String major(String courseId) {
        JsonObject c = store.find("courses", "id", courseId);
        List<String> names = new ArrayList<>();
        for (String id : c == null ? new String[0] : Store.str(c, "cate_ids").split(",")) {
            String name = id;
            for (JsonObject p : store.objects("majors")) {
                for (JsonElement e : p.getAsJsonArray("data")) {
                    if (id.equals(Store.str(e.getAsJsonObject(), "id"))) name = Store.str(e.getAsJsonObject(), "cname");
                }
            }
            names.add(name);
        }
        return String.join(" ", names);
    }

    private static int num(JsonObject o, String field) {
        String v = Store.str(o, field);
        return v == null || v.isEmpty() ? 0 : Integer.parseInt(v);
    }
}
