// Stand-in of the app's backend: contacts (the org tree, profiles, friends, friend requests, remark names).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Collections: "friends" (one row per direction: userId, friendId, remarkName; contactId is the row's id) and
 * "friendRequests" (requestId, requestType ADDFRIEND, requestStatus P|A|R, requestUserId/Name/Avatar,
 * requestRemark, targetUserId, requestDate). The org tree comes from seed "orgs", "departments" (parentDeptId, 0 at
 * the top) and "employees" (one row per position).
 */
public class ContactServices {
    /** The longest remark name (UserDetailActivity's dialog keeps as many). */
    static final int REMARK_MAX = 10;

    private final Store store;

    private ContactServices(BackendServer server) {
        this.store = server.getStore();
    }

    static void register(BackendServer server) {
        final ContactServices s = new ContactServices(server);
        server.registerForUser("com.dorlaria.contact.svr.queryUserOrgs.biz.ext", s::queryUserOrgs);
        server.registerForUser("com.dorlaria.contact.svr.queryDeptAndEmployeeTree.biz.ext", s::queryTree);
        server.registerForUser("com.dorlaria.contact.svr.seachDeptAndEmployeeByToken.biz.ext", s::searchByToken);
        server.registerForUser("com.dorlaria.contact.svr.getUserDetail.biz.ext", s::getUserDetail);
        server.registerForUser("com.dorlaria.contact.svr.isFriend.biz.ext", s::isFriend);
        server.registerForUser("com.dorlaria.contact.svr.queryContacts.biz.ext", s::queryContacts);
        server.registerForUser("com.dorlaria.contact.svr.updateRemarkName.biz.ext", s::updateRemarkName);
        server.registerForUser("com.dorlaria.contact.svr.deleteContact.biz.ext", s::deleteContact);
        server.registerForUser("com.dorlaria.contact.svr.sendFriendRequest.biz.ext", s::sendFriendRequest);
        server.registerForUser("com.dorlaria.contact.svr.queryNewFriedRequest.biz.ext", s::queryRequests);
        server.registerForUser("com.dorlaria.contact.svr.acceptAddFriendRequest.biz.ext", s::accept);
        server.registerForUser("com.dorlaria.contact.svr.rejectAddFriendRequest.biz.ext", s::reject);
    }

    /** The organisations the user works in. */
    private JsonObject queryUserOrgs(JsonObject body, Session session) {
        List<JsonObject> orgs = new ArrayList<>();
        for (JsonObject emp : store.filter("employees", "userId", session.userId)) {
            JsonObject org = store.find("orgs", "orgId", Store.num(emp, "orgId"));
            if (org != null && !orgs.contains(org)) {
                orgs.add(org);
            }
        }
        JsonObject reply = BackendServer.ok();
        reply.add("orgs", Store.array(orgs));
        return reply;
    }

    private boolean worksIn(long userId, long orgId) {
        return store.find("employees", "userId", userId, "orgId", orgId) != null;
    }

    /**
     * Body {"orgId", "parentDept": {"deptId"}, "page": {"begin", "length"}}: the departments directly under the
     * parent (none: the top) and, by page, the employees of the parent department.
     */
    private JsonObject queryTree(JsonObject body, Session session) {
        long orgId = Store.num(body, "orgId");
        if (!worksIn(session.userId, orgId)) {
            return BackendServer.fail("您不在该组织中");
        }
        long parent = Store.num(Store.obj(body, "parentDept"), "deptId");
        List<JsonObject> depts = new ArrayList<>();
        for (JsonObject dept : store.filter("departments", "orgId", orgId)) {
            if (Store.num(dept, "parentDeptId") == parent) {
                depts.add(dept);
            }
        }
        List<JsonObject> emps = new ArrayList<>();
        if (parent > 0) {
            emps.addAll(store.filter("employees", "deptId", parent));
        }
        JsonObject page = Store.obj(body, "page");
        JsonObject reply = BackendServer.ok();
        reply.add("depts", Store.array(depts));
        reply.add("employees", Store.array(slice(emps, page)));
        reply.add("page", pageOf(emps.size(), page));
        return reply;
    }

    /**
     * Body {"orgId", "token", "empPage", "deptPage"}: the departments and employees of the organisation whose name
     * contains the token, by page each.
     */
    private JsonObject searchByToken(JsonObject body, Session session) {
        long orgId = Store.num(body, "orgId");
        String token = Store.str(body, "token");
        if (!worksIn(session.userId, orgId)) {
            return BackendServer.fail("您不在该组织中");
        }
        if (token == null || token.trim().isEmpty()) {
            return BackendServer.fail("请输入搜索内容");
        }
        token = token.trim();
        List<JsonObject> depts = new ArrayList<>();
        for (JsonObject dept : store.filter("departments", "orgId", orgId)) {
            if (Store.str(dept, "deptName").contains(token)) {
                depts.add(dept);
            }
        }
        List<JsonObject> emps = new ArrayList<>();
        for (JsonObject emp : store.filter("employees", "orgId", orgId)) {
            if (Store.str(emp, "userName").contains(token)) {
                emps.add(emp);
            }
        }
        JsonObject empPage = Store.obj(body, "empPage");
        JsonObject deptPage = Store.obj(body, "deptPage");
        JsonObject reply = BackendServer.ok();
        reply.add("depts", Store.array(slice(depts, deptPage)));
        reply.add("employees", Store.array(slice(emps, empPage)));
        reply.add("empPage", pageOf(emps.size(), empPage));
        reply.add("deptPage", pageOf(depts.size(), deptPage));
        return reply;
    }

    private static List<JsonObject> slice(List<JsonObject> rows, JsonObject page) {
        int begin = (int) Math.max(0, Store.num(page, "begin"));
        int length = page == null || Store.num(page, "length") <= 0 ? rows.size() : (int) Store.num(page, "length");
        return rows.subList(Math.min(begin, rows.size()), Math.min(rows.size(), begin + length));
    }

    private static JsonObject pageOf(int count, JsonObject asked) {
        JsonObject page = asked == null ? new JsonObject() : asked.deepCopy();
        long length = Store.num(page, "length");
        page.addProperty("totalPage", length <= 0 ? 1 : (count + length - 1) / length);
        return page;
    }

    /** Body {"targetUserId"}: the user (without his password) and his positions. */
    private JsonObject getUserDetail(JsonObject body, Session session) {
        JsonObject user = store.find("users", "userId", Store.num(body, "targetUserId"));
        if (user == null) {
            return BackendServer.fail("用户不存在");
        }
        JsonObject reply = BackendServer.ok();
        reply.add("userInfo", Store.copyWithout(user, LoginServices.PRIVATE_USER_FIELDS));
        reply.add("employee", Store.array(store.filter("employees", "userId", Store.num(user, "userId"))));
        reply.addProperty("isShow", "Y");
        return reply;
    }

    private JsonObject friendRow(long userId, long friendId) {
        return store.find("friends", "userId", userId, "friendId", friendId);
    }

    /** Body {"targetUserId"}: result "Y" when he is a friend of the caller. */
    private JsonObject isFriend(JsonObject body, Session session) {
        JsonObject reply = BackendServer.ok();
        reply.addProperty("result", friendRow(session.userId, Store.num(body, "targetUserId")) != null ? "Y" : "N");
        return reply;
    }

    /** The caller's friends as contacts (MpContactsV rows). */
    private JsonObject queryContacts(JsonObject body, Session session) {
        JsonArray contacts = new JsonArray();
        for (JsonObject row : store.filter("friends", "userId", session.userId)) {
            JsonObject friend = store.find("users", "userId", Store.num(row, "friendId"));
            JsonObject contact = new JsonObject();
            contact.addProperty("contactId", Store.num(row, "contactId"));
            contact.addProperty("contactSourceId", Store.num(row, "friendId"));
            contact.addProperty("contactType", "USER");
            contact.addProperty("contactName", Store.str(friend, "userName"));
            contact.addProperty("contactAvatar", Store.str(friend, "avatar"));
            contact.addProperty("remarkName", Store.str(row, "remarkName"));
            contacts.add(contact);
        }
        JsonObject reply = BackendServer.ok();
        reply.add("contacts", contacts);
        return reply;
    }

    /** Body {"ownerUserId", "contactUserId", "remarkName"}: the caller's name for a friend, 10 characters at most. */
    private JsonObject updateRemarkName(JsonObject body, Session session) {
        JsonObject row = friendRow(session.userId, Store.num(body, "contactUserId"));
        if (row == null) {
            return BackendServer.fail("对方不是您的好友");
        }
        String remark = Store.str(body, "remarkName");
        remark = remark == null ? "" : remark.trim();
        if (remark.length() > REMARK_MAX) {
            return BackendServer.fail("备注名不能超过" + REMARK_MAX + "个字");
        }
        row.addProperty("remarkName", remark);
        return BackendServer.ok();
    }

    /** Body {"fromId", "toId"}: the two are friends no more (both directions go). */
    private JsonObject deleteContact(JsonObject body, Session session) {
        long friendId = Store.num(body, "toId");
        JsonObject mine = friendRow(session.userId, friendId);
        if (mine == null) {
            return BackendServer.fail("对方不是您的好友");
        }
        store.list("friends").remove(mine);
        store.list("friends").remove(friendRow(friendId, session.userId));
        return BackendServer.ok();
    }

    /** Body {"targetUserId", "remark"}: a pending ADDFRIEND request to him, unless one waits or they are friends. */
    private JsonObject sendFriendRequest(JsonObject body, Session session) {
        long targetId = Store.num(body, "targetUserId");
        JsonObject me = store.find("users", "userId", session.userId);
        if (targetId == session.userId || store.find("users", "userId", targetId) == null) {
            return BackendServer.fail("用户不存在");
        }
        if (friendRow(session.userId, targetId) != null) {
            return BackendServer.fail("对方已是您的好友");
        }
        for (JsonObject req : store.filter("friendRequests", "targetUserId", targetId)) {
            if (Store.num(req, "requestUserId") == session.userId && "P".equals(Store.str(req, "requestStatus"))) {
                return BackendServer.fail("已发送过好友申请，请等待对方验证");
            }
        }
        JsonObject req = new JsonObject();
        req.addProperty("requestType", "ADDFRIEND");
        req.addProperty("requestStatus", "P");
        req.addProperty("requestUserId", session.userId);
        req.addProperty("requestUserName", Store.str(me, "userName"));
        req.addProperty("requestUserAvatar", Store.str(me, "avatar"));
        req.addProperty("requestRemark", Store.str(body, "remark"));
        req.addProperty("targetUserId", targetId);
        req.addProperty("requestDate", Store.now());
        store.insert("friendRequests", "requestId", req);
        return BackendServer.ok();
    }

    /** Body {"lastSyncTime" (ms)}: the requests to the caller made at or after that time (all without it). */
    private JsonObject queryRequests(JsonObject body, Session session) throws ParseException {
        long since = Store.num(body, "lastSyncTime");
        List<JsonObject> reqs = new ArrayList<>();
        for (JsonObject req : store.filter("friendRequests", "targetUserId", session.userId)) {
            if (new SimpleDateFormat(Store.DATE_FORMAT, Locale.US).parse(Store.str(req, "requestDate")).getTime() >= since) {
                reqs.add(req);
            }
        }
        JsonObject reply = BackendServer.ok();
        reply.add("reqs", Store.array(reqs));
        return reply;
    }

    private JsonObject pendingTo(JsonObject body, Session session) {
        JsonObject req = store.find("friendRequests", "requestId", Store.num(body, "requestId"));
        if (req == null || Store.num(req, "targetUserId") != session.userId) {
            return null;
        }
        return req;
    }

    /** Body {"requestId"}: the caller accepts a pending request to him; the two become friends. */
    private JsonObject accept(JsonObject body, Session session) {
        JsonObject req = pendingTo(body, session);
        if (req == null) {
            return BackendServer.fail("好友申请不存在");
        }
        if (!"P".equals(Store.str(req, "requestStatus"))) {
            return BackendServer.fail("该申请已处理");
        }
        req.addProperty("requestStatus", "A");
        long requester = Store.num(req, "requestUserId");
        addFriend(session.userId, requester);
        addFriend(requester, session.userId);
        JsonObject reply = BackendServer.ok();
        reply.add("friendInfo", Store.copyWithout(store.find("users", "userId", requester), LoginServices.PRIVATE_USER_FIELDS));
        return reply;
    }

    private void addFriend(long userId, long friendId) {
        if (friendRow(userId, friendId) == null) {
            JsonObject row = new JsonObject();
            row.addProperty("userId", userId);
            row.addProperty("friendId", friendId);
            store.insert("friends", "contactId", row);
        }
    }

    /** Body {"requestId"}: the caller rejects a pending request to him. */
    private JsonObject reject(JsonObject body, Session session) {
        JsonObject req = pendingTo(body, session);
        if (req == null) {
            return BackendServer.fail("好友申请不存在");
        }
        if (!"P".equals(Store.str(req, "requestStatus"))) {
            return BackendServer.fail("该申请已处理");
        }
        req.addProperty("requestStatus", "R");
        return BackendServer.ok();
    }
}
