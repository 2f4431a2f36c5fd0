// Stand-in of the app's backend: registration of new accounts (validate code, department tree, pending
// registrations, the admin's USER_REGISTER message, customers and the approval that creates the user).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * Collections: "registers" (the registrations: registerId, telNo, registerName, orgName, email, password, deptId,
 * deptName, status PENDING|APPROVED, clientId, clientName), "registerAdmins" (userId of each user who approves
 * registrations), "customers" (CUSTOMER_NUMBER, CUSTOMER_NAME, PRIMARY_CONTACTER, RECEIVE_TELPHONE) and
 * "messages" (each admin's USER_REGISTER service message, PUBLICNO, sourceId the registerId, delivered by MsgServices).
 * The register screens page with a 1-based begin (the first row is number 1).
 */
public class RegisterServices {
    static final String PENDING = "PENDING";
    static final String APPROVED = "APPROVED";
    /** The type of getValidateCode for a new account. */
    static final int CODE_FOR_REGISTER = 2;
    static final String LEAF_DEPT = "B02";

    private final Store store;
    private final SecureRandom random = new SecureRandom();

    private RegisterServices(BackendServer server) {
        this.store = server.getStore();
    }

    static void register(BackendServer server) {
        final RegisterServices s = new RegisterServices(server);
        server.register("com.dorlaria.contact.svr.sendValidateCodeToAccount.biz.ext", (body, session) -> s.sendCode(body));
        server.register("com.dorlaria.sie.hyw.svr.queryDept4RegisterWithTk.biz.ext", (body, session) -> s.queryDepts(body));
        server.register("com.dorlaria.sie.hyw.svr.searchDept4RegisterBytoken.biz.ext", (body, session) -> s.searchDepts(body));
        server.register("com.dorlaria.sie.hyw.svr.saveRegisterInfo.biz.ext", (body, session) -> s.save(body));
        server.register("com.dorlaria.sie.hyw.svr.getRegisterInfoById.biz.ext", s::getById);
        server.register("com.cms.qrmanage.productionManager.queryCustomerInfo.biz.ext", s::queryCustomers);
        server.register("com.dorlaria.sie.hyw.svr.approveRegister.biz.ext", s::approve);
    }

    private static boolean isPhone(String telNo) {
        return telNo != null && telNo.matches("1\\d{10}");
    }

    /** True when a user or a registration not yet approved holds the number. */
    private boolean phoneTaken(String telNo) {
        return store.find("users", "telNo", telNo) != null || store.find("users", "userCode", telNo) != null
                || !store.filter("registers", "telNo", telNo).isEmpty();
    }

    /**
     * Body {"telNo","type"}: answers a 6-digit code (the SMS stand-in). For a new account (type 2) the number must
     * be free; for any other type it must belong to a user.
     */
    private JsonObject sendCode(JsonObject body) {
        String telNo = Store.str(body, "telNo");
        if (!isPhone(telNo)) {
            return BackendServer.fail("请输入正确的手机号码");
        }
        if (Store.num(body, "type") == CODE_FOR_REGISTER) {
            if (phoneTaken(telNo)) {
                return BackendServer.fail("该手机号已注册");
            }
        } else if (store.find("users", "telNo", telNo) == null) {
            return BackendServer.fail("该手机号未注册");
        }
        JsonObject reply = BackendServer.ok();
        reply.addProperty("validateCode", String.format("%06d", random.nextInt(1000000)));
        return reply;
    }

    /**
     * Body {"parentDeptId","page","token"}: without a token the departments directly under parentDeptId (0: the
     * top); with one, those below parentDeptId at any depth whose name contains it.
     */
    private JsonObject queryDepts(JsonObject body) {
        long parent = Store.num(body, "parentDeptId");
        String token = Store.str(body, "token");
        List<JsonObject> rows = new ArrayList<>();
        if (token == null || token.trim().isEmpty()) {
            rows.addAll(store.filter("departments", "parentDeptId", parent));
        } else {
            for (JsonObject dept : store.list("departments")) {
                if (Store.str(dept, "deptName").contains(token.trim()) && isBelow(dept, parent)) {
                    rows.add(dept);
                }
            }
        }
        return deptPage(rows, Store.obj(body, "page"));
    }

    private boolean isBelow(JsonObject dept, long ancestor) {
        if (ancestor == 0) {
            return true;
        }
        for (int depth = 0; dept != null && depth < 100; depth++) {
            long parent = Store.num(dept, "parentDeptId");
            if (parent == ancestor) {
                return true;
            }
            dept = parent == 0 ? null : store.find("departments", "deptId", parent);
        }
        return false;
    }

    /** Body {"token","page"}: the departments whose name contains the token; page is a page number (1 first). */
    private JsonObject searchDepts(JsonObject body) {
        String token = Store.str(body, "token");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject dept : store.list("departments")) {
            if (token == null || Store.str(dept, "deptName").contains(token.trim())) {
                rows.add(dept);
            }
        }
        JsonObject page = new JsonObject();
        page.addProperty("length", 10);
        page.addProperty("begin", (Math.max(1, Store.num(body, "page")) - 1) * 10 + 1);
        return deptPage(rows, page);
    }

    private static JsonObject deptPage(List<JsonObject> rows, JsonObject page) {
        JsonObject reply = BackendServer.ok();
        JsonObject filled = new JsonObject();
        reply.add("depts", Store.array(slice(rows, page, filled)));
        reply.add("page", filled);
        return reply;
    }

    /** The rows of the page (begin 1-based, length > 0, else 10); filled gets the page with its totals. */
    private static List<JsonObject> slice(List<JsonObject> rows, JsonObject page, JsonObject filled) {
        long begin = Math.max(1, Store.num(page, "begin"));
        long length = Store.num(page, "length") > 0 ? Store.num(page, "length") : 10;
        filled.addProperty("begin", begin);
        filled.addProperty("length", length);
        filled.addProperty("count", true);
        filled.addProperty("currentPage", (begin - 1) / length + 1);
        filled.addProperty("totalPage", (rows.size() + length - 1) / length);
        int from = (int) Math.min(rows.size(), begin - 1);
        int to = (int) Math.min(rows.size(), from + length);
        return rows.subList(from, to);
    }

    /**
     * Body {"registerInfo":{telNo,registerName,orgName,email,password},"deptId"}: stores the registration as
     * pending, in a leaf department, and sends each admin a USER_REGISTER message about it.
     */
    private JsonObject save(JsonObject body) {
        JsonObject info = Store.obj(body, "registerInfo");
        String telNo = Store.str(info, "telNo");
        if (!isPhone(telNo)) {
            return BackendServer.fail("请输入正确的手机号码");
        }
        for (String field : new String[]{"orgName", "registerName", "password"}) {
            String v = Store.str(info, field);
            if (v == null || v.trim().isEmpty()) {
                return BackendServer.fail("公司名称、联系人和密码不能为空");
            }
        }
        if (phoneTaken(telNo)) {
            return BackendServer.fail("该手机号已注册");
        }
        JsonObject dept = store.find("departments", "deptId", Store.num(body, "deptId"));
        if (dept == null || !LEAF_DEPT.equalsIgnoreCase(Store.str(dept, "detailType"))) {
            return BackendServer.fail("请选择部门");
        }
        JsonObject reg = new JsonObject();
        for (String field : new String[]{"telNo", "registerName", "orgName", "email", "password"}) {
            String v = Store.str(info, field);
            reg.addProperty(field, v == null ? "" : v.trim());
        }
        reg.addProperty("deptId", Store.num(dept, "deptId"));
        reg.addProperty("deptName", Store.str(dept, "deptName"));
        reg.addProperty("status", PENDING);
        reg.addProperty("creationDate", Store.now());
        store.insert("registers", "registerId", reg);
        String text = Store.str(reg, "registerName") + "（" + Store.str(reg, "orgName") + "，" + telNo + "）申请注册，部门："
                + Store.str(reg, "deptName");
        for (JsonObject admin : store.list("registerAdmins")) {
            JsonArray receivers = new JsonArray();
            receivers.add(Store.num(admin, "userId"));
            JsonObject msg = new JsonObject();
            msg.addProperty("clientId", "register-" + Store.str(reg, "registerId") + "-" + Store.num(admin, "userId"));
            msg.addProperty("fromId", 0);
            msg.addProperty("fromType", "SERVICE");
            msg.addProperty("toId", Store.num(admin, "userId"));
            msg.addProperty("moduleType", "PUBLICNO");
            msg.addProperty("msgType", "USER_REGISTER");
            msg.addProperty("sourceId", Store.str(reg, "registerId"));
            msg.addProperty("displayText", text);
            MsgServices.deliver(store, msg, receivers);
        }
        return BackendServer.ok("注册申请已提交，请等待管理员审批");
    }

    /** The reply for a caller who is not logged in as an admin of registrations, or null for an admin. */
    private JsonObject notAdmin(Session session) {
        if (session == null) {
            return BackendServer.notLoggedIn();
        }
        if (store.find("registerAdmins", "userId", session.userId) == null) {
            return BackendServer.fail("无权审批注册申请");
        }
        return null;
    }

    /** Body {"registerId"}: the registration, for an admin. */
    private JsonObject getById(JsonObject body, Session session) {
        JsonObject refused = notAdmin(session);
        if (refused != null) {
            return refused;
        }
        JsonObject reg = body.has("registerId") ? store.find("registers", "registerId", Store.num(body, "registerId")) : null;
        if (reg == null) {
            return BackendServer.fail("注册信息不存在");
        }
        JsonObject reply = BackendServer.ok();
        reply.add("register", reg.deepCopy());
        return reply;
    }

    /** Body {"params":{"customerName"},"page","userId"}: the customers whose name contains customerName, paged. */
    private JsonObject queryCustomers(JsonObject body, Session session) {
        JsonObject refused = notAdmin(session);
        if (refused != null) {
            return refused;
        }
        String name = Store.str(Store.obj(body, "params"), "customerName");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject customer : store.list("customers")) {
            if (name == null || Store.str(customer, "CUSTOMER_NAME").contains(name.trim())) {
                rows.add(customer);
            }
        }
        JsonObject reply = BackendServer.ok();
        JsonObject filled = new JsonObject();
        reply.add("datas", Store.array(slice(rows, Store.obj(body, "page"), filled)));
        reply.add("page", filled);
        return reply;
    }

    /**
     * Body {"registerId","userId","clientId","clientName"}: the admin (userId, the caller) approves a pending
     * registration for a customer; the new user (account = phone number) is created as an employee of the chosen
     * department and can log in.
     */
    private JsonObject approve(JsonObject body, Session session) {
        JsonObject refused = notAdmin(session);
        if (refused != null) {
            return refused;
        }
        if (Store.num(body, "userId") != session.userId) {
            return BackendServer.fail("审批人与登录用户不符");
        }
        JsonObject reg = store.find("registers", "registerId", Store.num(body, "registerId"));
        if (reg == null) {
            return BackendServer.fail("注册信息不存在");
        }
        if (!PENDING.equals(Store.str(reg, "status"))) {
            return BackendServer.fail("该注册申请已审批");
        }
        JsonObject customer = store.find("customers", "CUSTOMER_NUMBER", Store.str(body, "clientId"));
        if (customer == null) {
            return BackendServer.fail("客户不存在");
        }
        String telNo = Store.str(reg, "telNo");
        if (store.find("users", "userCode", telNo) != null || store.find("users", "telNo", telNo) != null) {
            return BackendServer.fail("该手机号已注册");
        }
        JsonObject dept = store.find("departments", "deptId", Store.num(reg, "deptId"));
        long orgId = Store.num(dept, "orgId");
        JsonObject org = store.find("orgs", "orgId", orgId);
        JsonObject user = new JsonObject();
        user.addProperty("userCode", telNo);
        user.addProperty("userName", Store.str(reg, "registerName"));
        user.addProperty("nickName", Store.str(reg, "registerName"));
        user.addProperty("password", Store.str(reg, "password"));
        user.addProperty("telNo", telNo);
        user.addProperty("email", Store.str(reg, "email"));
        user.addProperty("orgId", orgId);
        user.addProperty("avatar", "");
        user.addProperty("signature", "");
        user.addProperty("needSmsCode", false);
        store.insert("users", "userId", user);
        JsonObject emp = new JsonObject();
        emp.addProperty("userId", Store.num(user, "userId"));
        emp.addProperty("userName", Store.str(user, "userName"));
        emp.addProperty("avatar", "");
        emp.addProperty("telNo", telNo);
        emp.addProperty("orgId", orgId);
        emp.addProperty("orgName", Store.str(org, "orgName"));
        emp.addProperty("deptId", Store.num(dept, "deptId"));
        emp.addProperty("deptName", Store.str(dept, "deptName"));
        emp.addProperty("positionName", "");
        store.insert("employees", "empId", emp);
        reg.addProperty("status", APPROVED);
        reg.addProperty("clientId", Store.str(customer, "CUSTOMER_NUMBER"));
        reg.addProperty("clientName", Store.str(customer, "CUSTOMER_NAME"));
        reg.addProperty("approvedBy", session.userId);
        reg.addProperty("userId", Store.num(user, "userId"));
        return BackendServer.ok("审批成功");
    }
}
