// Stand-in of the app's backend: login, SMS codes, push channel ids and the account look-up.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginServices {
    /** Fields of a seeded user that never leave the server. */
    static final String[] PRIVATE_USER_FIELDS = {"password", "needSmsCode"};
    /** Device fields the login body carries; kept on the user. */
    static final String[] DEVICE_FIELDS = {"uuid", "phoneModel", "phoneVendor", "sysVersion", "osVersion", "osName",
            "pushChannelId"};
    static final long SMS_CODE_MILLIS = 120 * 1000;
    static final String WRONG_LOGIN = "用户名或密码错误";
    static final String SMS_CODE_EXPIRED = "验证码已过期，请重新获取验证码";

    private final Store store;
    private final BackendServer server;
    private final SecureRandom random = new SecureRandom();
    /** telNo -> the code last sent to it and when it stops being valid. */
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Long> smsExpiry = new HashMap<>();
    /** userId -> clientIdPrefix, given out in order at a user's first login. */
    private final Map<Long, Long> clientIdPrefixes = new HashMap<>();

    private LoginServices(BackendServer server) {
        this.server = server;
        this.store = server.getStore();
    }

    static void register(BackendServer server) {
        final LoginServices s = new LoginServices(server);
        server.register("com.dorlaria.login.svr.login.login.ext", (body, session) -> s.login(body, false));
        server.register("com.dorlaria.login.svr.loginValidCode.login.ext", (body, session) -> s.login(body, true));
        server.register("com.dorlaria.login.svr.sendValidateCodeToMobile.biz.ext", (body, session) -> s.sendCode(body));
        server.register("com.dorlaria.login.svr.sendIsOpenSmsCode.biz.ext", (body, session) -> s.isOpenSmsCode());
        server.registerForUser("com.dorlaria.msg.svr.savePushChannelId.biz.ext", s::savePushChannelId);
        server.register("com.dorlaria.contact.svr.getUserByAccount.biz.ext", (body, session) -> s.getUserByAccount(body));
        server.register("com.dorlaria.login.svr.resetPassword.biz.ext", (body, session) -> s.resetPassword(body));
    }

    /** A user as sent to the app: everything but the private fields. */
    static JsonObject publicUser(JsonObject user) {
        return Store.copyWithout(user, PRIVATE_USER_FIELDS);
    }

    /**
     * Body {"user":{userCode,password,device fields...}[,"smsCode","telNo"]}. With checkSms, a user seeded with
     * needSmsCode must also bring a code that was sent to his telNo less than 120 s ago.
     */
    private JsonObject login(JsonObject body, boolean checkSms) {
        JsonObject given = Store.obj(body, "user");
        String userCode = Store.str(given, "userCode");
        String password = Store.str(given, "password");
        JsonObject user = userCode == null ? null : store.find("users", "userCode", userCode.trim());
        if (user != null && checkSms && Store.bool(user, "needSmsCode")
                && !codeValid(Store.str(body, "telNo"), Store.str(body, "smsCode"), Store.str(user, "telNo"))) {
            return BackendServer.fail(SMS_CODE_EXPIRED);
        }
        if (user == null || password == null || !password.equals(Store.str(user, "password"))) {
            return BackendServer.fail(WRONG_LOGIN);
        }
        if (checkSms) {
            smsCodes.remove(Store.str(user, "telNo"));
        }
        for (String f : DEVICE_FIELDS) {
            String v = Store.str(given, f);
            if (v != null && !v.isEmpty()) {
                user.addProperty(f, v);
            }
        }
        long userId = Store.num(user, "userId");
        Long prefix = clientIdPrefixes.get(userId);
        if (prefix == null) {
            prefix = (long) clientIdPrefixes.size() + 1;
            clientIdPrefixes.put(userId, prefix);
        }
        List<JsonObject> emps = store.filter("employees", "userId", userId);
        JsonArray orgs = new JsonArray();
        for (JsonObject org : store.list("orgs")) {
            for (JsonObject emp : emps) {
                if (Store.matches(org.get("orgId"), Store.num(emp, "orgId"))) {
                    orgs.add(org.deepCopy());
                    break;
                }
            }
        }
        server.openSession(userId);
        JsonObject reply = BackendServer.ok();
        reply.add("user", publicUser(user));
        reply.add("emp", Store.array(emps));
        reply.add("orgs", orgs);
        reply.addProperty("clientIdPrefix", prefix);
        return reply;
    }

    private boolean codeValid(String telNo, String code, String userTelNo) {
        if (telNo == null || code == null || !telNo.equals(userTelNo)) {
            return false;
        }
        Long until = smsExpiry.get(telNo);
        return code.equals(smsCodes.get(telNo)) && until != null && until >= System.currentTimeMillis();
    }

    /** Body {"telNo"}: sends (here: answers with) a 6-digit code when a user has that number. */
    private JsonObject sendCode(JsonObject body) {
        String telNo = Store.str(body, "telNo");
        if (telNo == null || store.find("users", "telNo", telNo.trim()) == null) {
            return BackendServer.fail("该手机号未注册");
        }
        telNo = telNo.trim();
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(telNo, code);
        smsExpiry.put(telNo, System.currentTimeMillis() + SMS_CODE_MILLIS);
        JsonObject reply = BackendServer.ok();
        reply.addProperty("validateCode", code);
        return reply;
    }

    private JsonObject isOpenSmsCode() {
        boolean open = false;
        for (JsonObject user : store.list("users")) {
            open |= Store.bool(user, "needSmsCode");
        }
        JsonObject reply = BackendServer.ok();
        reply.addProperty("isOpen", open ? "Y" : "N");
        return reply;
    }

    /** Body {"userId","pushChannelId"}; needs a session of that user. */
    private JsonObject savePushChannelId(JsonObject body, Session session) {
        long userId = body.has("userId") ? Store.num(body, "userId") : session.userId;
        if (userId != session.userId) {
            return BackendServer.fail("不能修改其他用户的推送标识");
        }
        JsonObject user = store.find("users", "userId", userId);
        if (user == null) {
            return BackendServer.fail("用户不存在");
        }
        String channel = Store.str(body, "pushChannelId");
        if (channel == null || channel.isEmpty()) {
            return BackendServer.fail("推送标识不能为空");
        }
        user.addProperty("pushChannelId", channel);
        return BackendServer.ok();
    }

    /** Body {"userCode"}: the users with that account (0 or 1), without passwords. */
    private JsonObject getUserByAccount(JsonObject body) {
        String userCode = Store.str(body, "userCode");
        if (userCode == null || userCode.trim().isEmpty()) {
            return BackendServer.fail("账号不能为空");
        }
        List<JsonObject> users = store.filter("users", "userCode", userCode.trim());
        JsonObject reply = BackendServer.ok();
        reply.add("users", Store.array(users, PRIVATE_USER_FIELDS));
        return reply;
    }

    /**
     * Body {"userCode","telNo","smsCode","password"}: sets a new password for the account whose phone got the code
     * (request 2001) less than 120 s ago; the code is used up.
     */
    private JsonObject resetPassword(JsonObject body) {
        String userCode = Store.str(body, "userCode");
        JsonObject user = userCode == null ? null : store.find("users", "userCode", userCode.trim());
        if (user == null) {
            return BackendServer.fail("账号不存在");
        }
        String telNo = Store.str(body, "telNo");
        if (telNo == null || !telNo.trim().equals(Store.str(user, "telNo"))) {
            return BackendServer.fail("手机号与账号绑定的手机号不一致");
        }
        if (!codeValid(telNo.trim(), Store.str(body, "smsCode"), Store.str(user, "telNo"))) {
            return BackendServer.fail(SMS_CODE_EXPIRED);
        }
        String password = Store.str(body, "password");
        if (password == null || password.isEmpty()) {
            return BackendServer.fail("新密码不能为空");
        }
        smsCodes.remove(telNo.trim());
        user.addProperty("password", password);
        return BackendServer.ok();
    }
}
