// Stand-in for the account/order API (CydaLinLoginServer, CydaLinOrderServer at
// UserHttpConfig.API_SERVICE_URL; the sku-info path of the same host), which can't be reached from
// here. It keeps accounts, tokens, plans and bound devices in memory for the life of the process.
// It knows no account until one is registered through v3/user/account (email + psw), and no plan
// or feature code until a test puts one there (addPaidOrder / addFeatureCode): nothing is bought.
// A reported store purchase (v1/pcapi/order/report/googleplay) gives the reporting user a plan only
// when a test marked its token as paid (markPaid); any other token is kept as reported, with no plan.
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Each request goes through serve, which first records it in received (whose own lock lets a test
 * read it while requests arrive), then takes the Bearer token and, holding the class lock that the
 * test helpers also take, hands it to one handler chosen by the text "METHOD path". Handlers that
 * need a signed-in user check the token with user(); visitor, order report and sku-info accept any
 * token this class issued, including a client_credentials token mapped to null. Accounts, plans,
 * devices, feature codes and visitor uids all take their ids from the one counter nextId. Signing
 * in again adds a new access token without removing older ones, and a token counts as expired only
 * after DELETE /v3/user/token.
 */
public final class AccountApi {
    // the API's answer codes (NetErrorCode, OrderPresenter)
    static final int SUCCESS = 0;
    static final int PARAM_ERROR = 230011;
    static final int USER_NOT_FOUND = 230015;
    static final int PASSWORD_ERROR = 231000;
    static final int TOKEN_EXPIRED = 231003;
    static final int TOKEN_ERROR = 140013;
    static final int NO_PLAN = 211001;
    static final int DEVICE_LIMIT_FULL = 211002;

    static final long TOKEN_LIFE = 7200;

    /** One request as the stand-in received it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final JSONObject fields;
        /** The X-Client-Sn header: the device the app speaks for. */
        public final String clientSn;

        Request(String method, String path, JSONObject fields, String clientSn) {
            this.method = method;
            this.path = path;
            this.fields = fields;
            this.clientSn = clientSn;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + fields;
        }
    }

    static final class Account {
        long uid;
        String email;
        String password;
        String refreshToken = "";
        String autoLoginToken = "";
        final List<Plan> plans = new ArrayList<>();
    }

    static final class Plan {
        long id;
        String name;
        long mPid;
        long expireTime;
        int deviceLimit;
        long createTime;
        final List<Device> devices = new ArrayList<>();

        boolean active() {
            return expireTime == 0 || expireTime > now();
        }
    }

    static final class Device {
        long id;
        String deviceNo;
        String deviceName;
        String mac;
        long createTime;
    }

    static final class FeatureCode {
        long id;
        String code;
        long pid;
        long expireTime;
        int total;
        long createTime;
        Account owner;
        final List<String> devices = new ArrayList<>();
    }

    private static final Map<String, Account> accounts = new LinkedHashMap<>();
    /** access token -> account; null for a client token (client_credentials). */
    private static final Map<String, Account> tokens = new HashMap<>();
    /** tokens signed out or replaced */
    private static final Map<String, Account> expired = new HashMap<>();
    private static final Map<String, Long> visitors = new HashMap<>();
    private static final List<FeatureCode> featureCodes = new ArrayList<>();
    private static final List<JSONObject> orderReports = new ArrayList<>();
    /** purchase token -> the plan its report grants (markPaid) */
    private static final Map<String, Plan> paidTokens = new HashMap<>();
    private static final List<Request> received = Collections.synchronizedList(new ArrayList<>());
    private static long nextId = 1000;

    private AccountApi() {
    }

    public static void register(StandInServer server) {
        for (String path : Arrays.asList("/v3/user/client/token", "/v3/user/account", "/v3/user/account/auto-login",
                "/v3/user/check-user-exists", "/v3/user/once-login-code", "/v3/user/visitor", "/v3/user/token",
                "/v3/plan/plan/owner", "/v3/plan/device", "/v3/plan/device/remove", "/v3/plan/feature-code/auth",
                "/v3/plan/feature-code/device/auth", "/v3/plan/auth", "/v1/pcapi/order/report/googleplay",
                "/v1/tcapi/client/app-buy-page/sku-info")) {
            server.handle(path, AccountApi::serve);
        }
    }

    // ---- for tests: what only a purchase elsewhere could put there ----

    /**
     * Gives the registered account [email] a paid plan of product [mPid] (7758 WhatsApp, 14453
     * Business) named [name], ending at [expireTime] (epoch seconds, 0 = never), for up to
     * [deviceLimit] devices. Returns the plan id.
     */
    public static synchronized long addPaidOrder(String email, String name, long mPid, long expireTime, int deviceLimit) {
        Plan plan = plan(name, mPid, expireTime, deviceLimit);
        accountOf(email).plans.add(plan);
        return plan.id;
    }

    /**
     * Marks the store purchase [token] as paid: its report gives the reporting user a plan as
     * addPaidOrder describes. Returns the plan id.
     */
    public static synchronized long markPaid(String token, String name, long mPid, long expireTime, int deviceLimit) {
        Plan plan = plan(name, mPid, expireTime, deviceLimit);
        paidTokens.put(token, plan);
        return plan.id;
    }

    private static Plan plan(String name, long mPid, long expireTime, int deviceLimit) {
        Plan plan = new Plan();
        plan.id = ++nextId;
        plan.name = name;
        plan.mPid = mPid;
        plan.expireTime = expireTime;
        plan.deviceLimit = deviceLimit;
        plan.createTime = now();
        return plan;
    }

    /** Gives the account [email] a feature code of product [pid] for [total] devices; returns the code. */
    public static synchronized String addFeatureCode(String email, long pid, long expireTime, int total) {
        FeatureCode code = new FeatureCode();
        code.id = ++nextId;
        code.code = UUID.randomUUID().toString().substring(0, 8).toUpperCase();
        code.pid = pid;
        code.expireTime = expireTime;
        code.total = total;
        code.createTime = now();
        code.owner = accountOf(email);
        featureCodes.add(code);
        return code.code;
    }

    /** The requests received so far, oldest first. */
    public static List<Request> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The device numbers bound to the account [email]'s plans. */
    public static synchronized List<String> boundDevices(String email) {
        List<String> out = new ArrayList<>();
        for (Plan plan : accountOf(email).plans) {
            for (Device device : plan.devices) out.add(device.deviceNo);
        }
        return out;
    }

    private static Account accountOf(String email) {
        Account account = accounts.get(email.toLowerCase());
        if (account == null) throw new IllegalArgumentException("no account " + email);
        return account;
    }

    // ---- the endpoints ----

    /** Answers one request to the paths registered here (public: a test may answer one later). */
    public static void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        JSONObject fields = StandInServer.query(exchange.getRequestURI().getRawQuery());
        fields.putAll(StandInServer.fields(exchange));
        String clientSn = exchange.getRequestHeaders().getFirst("X-Client-Sn");
        received.add(new Request(method, path, fields, clientSn));
        String token = bearer(exchange);
        synchronized (AccountApi.class) {
            switch (method + " " + path) {
                case "POST /v3/user/client/token":
                    token(exchange, fields);
                    return;
                case "POST /v3/user/account":
                    registerAccount(exchange, fields);
                    return;
                case "GET /v3/user/account": {
                    Account account = user(exchange, token);
                    if (account != null) StandInServer.reply(exchange, SUCCESS, "success", userInfo(account, token));
                    return;
                }
                case "POST /v3/user/account/auto-login":
                    autoLogin(exchange, fields);
                    return;
                case "GET /v3/user/check-user-exists": {
                    String email = fields.getString("email");
                    JSONObject data = new JSONObject();
                    data.put("exists", email != null && accounts.containsKey(email.toLowerCase()) ? 1 : 0);
                    StandInServer.reply(exchange, SUCCESS, "success", data);
                    return;
                }
                case "GET /v3/user/once-login-code": {
                    if (user(exchange, token) == null) return;
                    JSONObject data = new JSONObject();
                    data.put("login_code", UUID.randomUUID().toString().replace("-", ""));
                    StandInServer.reply(exchange, SUCCESS, "success", data);
                    return;
                }
                case "POST /v3/user/visitor":
                    visitor(exchange, token, fields);
                    return;
                case "DELETE /v3/user/token": {
                    Account account = user(exchange, token);
                    if (account == null) return;
                    tokens.remove(token);
                    expired.put(token, account);
                    StandInServer.reply(exchange, SUCCESS, "success", "");
                    return;
                }
                case "GET /v3/plan/plan/owner":
                    plans(exchange, token, fields);
                    return;
                case "GET /v3/plan/device":
                    devices(exchange, token, fields);
                    return;
                case "DELETE /v3/plan/device/remove":
                    removeDevice(exchange, token, clientSn);
                    return;
                case "GET /v3/plan/feature-code/auth":
                    featureCodes(exchange, token, fields);
                    return;
                case "POST /v3/plan/feature-code/device/auth":
                    consumeCode(exchange, token, fields, clientSn);
                    return;
                case "POST /v3/plan/auth":
                    bindDevice(exchange, token, fields);
                    return;
                case "GET /v3/plan/auth":
                    planDevices(exchange, token, fields);
                    return;
                case "POST /v1/pcapi/order/report/googleplay":
                    reportOrder(exchange, token, fields);
                    return;
                case "POST /v1/tcapi/client/app-buy-page/sku-info":
                    skuInfo(exchange, token, fields);
                    return;
                default:
                    StandInServer.notFound(exchange);
            }
        }
    }

    private static void token(HttpExchange exchange, JSONObject fields) throws IOException {
        if (isEmpty(fields.getString("app_secret"))) {
            StandInServer.reply(exchange, PARAM_ERROR, "app_secret is missing", null);
            return;
        }
        String grant = String.valueOf(fields.getString("grant_type"));
        switch (grant) {
            case "client_credentials": {
                String token = newToken();
                tokens.put(token, null);
                JSONObject data = new JSONObject();
                data.put("access_token", token);
                data.put("expires_in", TOKEN_LIFE);
                StandInServer.reply(exchange, SUCCESS, "success", data);
                return;
            }
            case "password": {
                String email = fields.getString("username");
                String password = fields.getString("password");
                if (isEmpty(email) || isEmpty(password)) {
                    StandInServer.reply(exchange, PARAM_ERROR, "username and password are required", null);
                    return;
                }
                Account account = accounts.get(email.toLowerCase());
                if (account == null) {
                    StandInServer.reply(exchange, USER_NOT_FOUND, "This account does not exist", null);
                } else if (!account.password.equals(password)) {
                    StandInServer.reply(exchange, PASSWORD_ERROR, "Incorrect password", null);
                } else {
                    account.refreshToken = newToken();
                    account.autoLoginToken = newToken();
                    StandInServer.reply(exchange, SUCCESS, "success", userInfo(account, issue(account)));
                }
                return;
            }
            case "refresh_token": {
                String refresh = fields.getString("refresh_token");
                Account account = null;
                for (Account a : accounts.values()) {
                    if (!isEmpty(refresh) && refresh.equals(a.refreshToken)) account = a;
                }
                if (account == null) {
                    StandInServer.reply(exchange, TOKEN_ERROR, "Invalid refresh token", null);
                } else {
                    StandInServer.reply(exchange, SUCCESS, "success", userInfo(account, issue(account)));
                }
                return;
            }
            default:
                StandInServer.reply(exchange, PARAM_ERROR, "Unsupported grant_type " + grant, null);
        }
    }

    private static void registerAccount(HttpExchange exchange, JSONObject fields) throws IOException {
        String email = fields.getString("email");
        String password = fields.getString("psw");
        if (isEmpty(email) || !email.contains("@") || password == null || password.length() < 6) {
            StandInServer.reply(exchange, PARAM_ERROR, "A valid email and a password of 6 or more characters are required", null);
            return;
        }
        if (accounts.containsKey(email.toLowerCase())) {
            StandInServer.reply(exchange, PARAM_ERROR, "This email is already registered", null);
            return;
        }
        Account account = new Account();
        account.uid = ++nextId;
        account.email = email;
        account.password = password;
        accounts.put(email.toLowerCase(), account);
        StandInServer.reply(exchange, SUCCESS, "success", String.valueOf(account.uid));
    }

    private static void autoLogin(HttpExchange exchange, JSONObject fields) throws IOException {
        if (isEmpty(fields.getString("app_secret"))) {
            StandInServer.reply(exchange, PARAM_ERROR, "app_secret is missing", null);
            return;
        }
        String email = fields.getString("username");
        String autoToken = fields.getString("auto_login_token");
        Account account = email == null ? null : accounts.get(email.toLowerCase());
        if (account == null || isEmpty(autoToken) || !autoToken.equals(account.autoLoginToken)
                || account.uid != fields.getLongValue("uid")) {
            StandInServer.reply(exchange, TOKEN_ERROR, "Please sign in again", null);
            return;
        }
        account.autoLoginToken = newToken();
        StandInServer.reply(exchange, SUCCESS, "success", userInfo(account, issue(account)));
    }

    private static void visitor(HttpExchange exchange, String token, JSONObject fields) throws IOException {
        if (!client(exchange, token)) return;
        String visitId = fields.getString("visit_id");
        if (isEmpty(visitId)) {
            StandInServer.reply(exchange, PARAM_ERROR, "visit_id is required", null);
            return;
        }
        Long uid = visitors.get(visitId);
        if (uid == null) {
            uid = ++nextId;
            visitors.put(visitId, uid);
        }
        JSONObject data = new JSONObject();
        data.put("uid", uid);
        StandInServer.reply(exchange, SUCCESS, "success", data);
    }

    private static void plans(HttpExchange exchange, String token, JSONObject fields) throws IOException {
        Account account = user(exchange, token);
        if (account == null) return;
        JSONArray list = new JSONArray();
        for (Plan plan : account.plans) {
            JSONObject order = new JSONObject();
            order.put("id", plan.id);
            order.put("name", plan.name);
            order.put("auth_item_id", 0);
            order.put("product_id", plan.mPid);
            order.put("m_pid", plan.mPid);
            order.put("expire_time", plan.expireTime);
            order.put("status", plan.active() ? 1 : 0);
            order.put("create_time", plan.createTime);
            list.add(order);
        }
        StandInServer.reply(exchange, SUCCESS, "success", page(list, fields, 100));
    }

    private static void devices(HttpExchange exchange, String token, JSONObject fields) throws IOException {
        Account account = user(exchange, token);
        if (account == null) return;
        String planId = fields.getString("plan_id");
        JSONArray list = new JSONArray();
        for (Plan plan : account.plans) {
            if (!isEmpty(planId) && !planId.equals(String.valueOf(plan.id))) continue;
            for (Device device : plan.devices) {
                JSONObject item = new JSONObject();
                item.put("id", device.id);
                item.put("status", 1);
                item.put("create_time", device.createTime);
                item.put("update_time", device.createTime);
                item.put("username", account.email);
                item.put("mac", device.mac);
                item.put("device_name", device.deviceName);
                item.put("device_no", device.deviceNo);
                list.add(item);
            }
        }
        StandInServer.reply(exchange, SUCCESS, "success", page(list, fields, 10));
    }

    private static void removeDevice(HttpExchange exchange, String token, String deviceNo) throws IOException {
        Account account = user(exchange, token);
        if (account == null) return;
        boolean removed = false;
        for (Plan plan : account.plans) {
            for (Iterator<Device> it = plan.devices.iterator(); it.hasNext(); ) {
                if (it.next().deviceNo.equals(deviceNo)) {
                    it.remove();
                    removed = true;
                }
            }
        }
        for (FeatureCode code : featureCodes) {
            if (code.owner == account) removed |= code.devices.remove(deviceNo);
        }
        if (removed) {
            StandInServer.reply(exchange, SUCCESS, "success", "");
        } else {
            StandInServer.reply(exchange, PARAM_ERROR, "This device is not bound to the account", null);
        }
    }

    private static void bindDevice(HttpExchange exchange, String token, JSONObject fields) throws IOException {
        Account account = user(exchange, token);
        if (account == null) return;
        String deviceNo = fields.getString("mobile_device_no");
        if (isEmpty(deviceNo)) {
            StandInServer.reply(exchange, PARAM_ERROR, "mobile_device_no is required", null);
            return;
        }
        long pid = fields.getLongValue("pid");
        List<Plan> plans = new ArrayList<>();
        for (Plan plan : account.plans) {
            if (plan.mPid == pid && plan.active()) plans.add(plan);
        }
        if (plans.isEmpty()) {
            StandInServer.reply(exchange, NO_PLAN, "No plan of this product", null);
            return;
        }
        for (Plan plan : plans) {
            for (Device device : plan.devices) {
                if (device.deviceNo.equals(deviceNo)) {
                    StandInServer.reply(exchange, SUCCESS, "success", binding(plan, device));
                    return;
                }
            }
        }
        for (Plan plan : plans) {
            if (plan.devices.size() < plan.deviceLimit) {
                Device device = new Device();
                device.id = ++nextId;
                device.deviceNo = deviceNo;
                device.deviceName = String.valueOf(fields.getOrDefault("device_name", ""));
                device.mac = String.valueOf(fields.getOrDefault("mac", ""));
                device.createTime = now();
                plan.devices.add(device);
                StandInServer.reply(exchange, SUCCESS, "success", binding(plan, device));
                return;
            }
        }
        StandInServer.reply(exchange, DEVICE_LIMIT_FULL, "The number of bound devices has reached the limit", null);
    }

    private static void planDevices(HttpExchange exchange, String token, JSONObject fields) throws IOException {
        Account account = user(exchange, token);
        if (account == null) return;
        List<String> pids = Arrays.asList(String.valueOf(fields.getOrDefault("m_pids", "")).split(","));
        JSONArray list = new JSONArray();
        for (Plan plan : account.plans) {
            if (!plan.active() || !pids.contains(String.valueOf(plan.mPid))) continue;
            JSONObject item = new JSONObject();
            item.put("id", plan.id);
            item.put("m_pid", plan.mPid);
            item.put("m_ver", 0);
            item.put("attribute_key", "consume_device");
            item.put("attribute_val", plan.deviceLimit);
            item.put("attribute_used_val", plan.devices.size());
            item.put("expire_time", plan.expireTime);
            item.put("is_expired", 0);
            list.add(item);
        }
        StandInServer.reply(exchange, SUCCESS, "success", list);
    }

    private static void featureCodes(HttpExchange exchange, String token, JSONObject fields) throws IOException {
        Account account = user(exchange, token);
        if (account == null) return;
        List<String> pids = Arrays.asList(String.valueOf(fields.getOrDefault("pids", "")).split(","));
        JSONArray list = new JSONArray();
        for (FeatureCode code : featureCodes) {
            if (code.owner != account || !pids.contains(String.valueOf(code.pid))) continue;
            JSONObject item = new JSONObject();
            item.put("id", code.id);
            item.put("feature_code", code.code);
            item.put("pid", code.pid);
            item.put("expire_time", code.expireTime);
            item.put("is_expired", code.expireTime != 0 && code.expireTime <= now() ? 1 : 0);
            item.put("total_val", code.total);
            item.put("used_val", code.devices.size());
            item.put("m_ver", "");
            item.put("create_time", code.createTime);
            list.add(item);
        }
        StandInServer.reply(exchange, SUCCESS, "success", list);
    }

    private static void consumeCode(HttpExchange exchange, String token, JSONObject fields, String deviceNo) throws IOException {
        Account account = user(exchange, token);
        if (account == null) return;
        FeatureCode code = null;
        for (FeatureCode c : featureCodes) {
            if (c.owner == account && c.code.equals(fields.getString("feature_code"))
                    && c.pid == fields.getLongValue("pid")) code = c;
        }
        if (code == null || isEmpty(deviceNo)) {
            StandInServer.reply(exchange, PARAM_ERROR, "Unknown feature code", null);
            return;
        }
        if (code.expireTime != 0 && code.expireTime <= now()) {
            StandInServer.reply(exchange, PARAM_ERROR, "This feature code has expired", null);
            return;
        }
        if (!code.devices.contains(deviceNo)) {
            if (code.devices.size() >= code.total) {
                StandInServer.reply(exchange, DEVICE_LIMIT_FULL, "The number of bound devices has reached the limit", null);
                return;
            }
            code.devices.add(deviceNo);
        }
        JSONObject data = new JSONObject();
        data.put("id", code.id);
        data.put("device_no", deviceNo);
        data.put("expire_time", code.expireTime);
        data.put("group_id", 0);
        data.put("plan_id", 0);
        data.put("remainder_time", code.expireTime == 0 ? 0 : Math.max(0, code.expireTime - now()));
        StandInServer.reply(exchange, SUCCESS, "success", data);
    }

    private static void reportOrder(HttpExchange exchange, String token, JSONObject fields) throws IOException {
        if (!client(exchange, token)) return;
        if (isEmpty(fields.getString("latest_receipt")) || isEmpty(fields.getString("product_code"))) {
            StandInServer.reply(exchange, PARAM_ERROR, "latest_receipt and product_code are required", null);
            return;
        }
        // Kept as reported; only a receipt a test marked as paid makes a plan, for the user reported.
        orderReports.add(fields);
        Plan plan = paidTokens.get(fields.getString("latest_receipt"));
        for (Account account : accounts.values()) {
            if (plan != null && String.valueOf(account.uid).equals(fields.getString("user_id"))
                    && !account.plans.contains(plan)) {
                account.plans.add(plan);
            }
        }
        JSONObject data = new JSONObject();
        data.put("order_type", fields.getIntValue("product_type"));
        StandInServer.reply(exchange, SUCCESS, "success", data);
    }

    private static void skuInfo(HttpExchange exchange, String token, JSONObject fields) throws IOException {
        if (!client(exchange, token)) return;
        if (!fields.containsKey("sku_list")) {
            StandInServer.reply(exchange, PARAM_ERROR, "sku_list is required", null);
            return;
        }
        // No price list of the buy pages is kept here: none of the asked skus is known, and the
        // given ip can't be placed in a country.
        JSONObject data = new JSONObject();
        data.put("country", "");
        data.put("sku_buy_list", new JSONArray());
        StandInServer.reply(exchange, SUCCESS, "success", data);
    }

    // ---- helpers ----

    private static JSONObject binding(Plan plan, Device device) {
        JSONObject info = new JSONObject();
        info.put("auth_item_id", 0);
        info.put("expire_time", plan.expireTime);
        info.put("group_id", 0);
        info.put("m_pid", plan.mPid);
        info.put("plan_id", plan.id);
        info.put("product_id", plan.mPid);
        info.put("sale_type", 0);
        info.put("status", 1);
        JSONObject data = new JSONObject();
        data.put("id", device.id);
        data.put("device_no", device.deviceNo);
        data.put("expire_time", plan.expireTime);
        data.put("group_id", 0);
        data.put("plan_id", plan.id);
        data.put("plan_info", info);
        return data;
    }

    private static JSONObject userInfo(Account account, String accessToken) {
        JSONObject data = new JSONObject();
        data.put("uid", account.uid);
        data.put("email", account.email);
        data.put("access_token", accessToken);
        data.put("refresh_token", account.refreshToken);
        data.put("auto_login_token", account.autoLoginToken);
        data.put("expires_in", TOKEN_LIFE);
        return data;
    }

    private static JSONObject page(JSONArray all, JSONObject fields, int defaultSize) {
        int page = Math.max(1, fields.containsKey("page") ? fields.getIntValue("page") : 1);
        int size = Math.max(1, fields.containsKey("page_size") ? fields.getIntValue("page_size") : defaultSize);
        JSONObject data = new JSONObject();
        data.put("total", all.size());
        int from = Math.min(all.size(), (page - 1) * size);
        data.put("list", new JSONArray(all.subList(from, Math.min(all.size(), from + size))));
        return data;
    }

    private static String issue(Account account) {
        String token = newToken();
        tokens.put(token, account);
        return token;
    }

    /** The signed-in account of [token]; else answers the token error and returns null. */
    private static Account user(HttpExchange exchange, String token) throws IOException {
        Account account = token == null ? null : tokens.get(token);
        if (account == null) {
            if (token != null && expired.containsKey(token)) {
                StandInServer.reply(exchange, TOKEN_EXPIRED, "Token has expired", null);
            } else {
                StandInServer.reply(exchange, TOKEN_ERROR, "Please sign in", null);
            }
        }
        return account;
    }

    /** Whether [token] is any token this API gave (client or user); else answers the token error. */
    private static boolean client(HttpExchange exchange, String token) throws IOException {
        if (token != null && tokens.containsKey(token)) return true;
        StandInServer.reply(exchange, token != null && expired.containsKey(token) ? TOKEN_EXPIRED : TOKEN_ERROR,
                "Invalid token", null);
        return false;
    }

    private static String bearer(HttpExchange exchange) {
        List<String> values = exchange.getRequestHeaders().get("Authorization");
        if (values == null) return null;
        for (String value : values) {
            if (value.startsWith("Bearer ")) return value.substring("Bearer ".length()).trim();
        }
        return null;
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
