// Stand-in of the app's backend: groups (creating one with its members, and the sync of the user's groups).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Works on the seeded "groups" (groupId, groupName, groupAvatar, groupStatus A, groupType PERSONAL|ORG,
 * groupMaster, orgId, lastUpdate: ms of the last change) and "groupMembers" (groupId, userId).
 */
public class GroupServices {
    /** The longest group name. */
    static final int NAME_MAX = 22;

    private final Store store;

    private GroupServices(BackendServer server) {
        this.store = server.getStore();
    }

    static void register(BackendServer server) {
        final GroupServices s = new GroupServices(server);
        server.registerForUser("com.dorlaria.chat.svr.createGroupWithUsers.biz.ext", s::create);
        server.registerForUser("com.dorlaria.chat.svr.syncGroup.biz.ext", s::sync);
        server.registerForUser("com.dorlaria.chat.svr.allowJoinGroup.biz.ext", s::allowJoin);
        server.registerForUser("com.dorlaria.chat.svr.checkUserIsMember.biz.ext", s::checkMember);
    }

    /**
     * Body {"users": [{"userId"}], "depts": [{"deptId"}], "groupType", "groupName", "orgId"}: a group of the caller,
     * the users and the employees of the departments. An ORG group needs a department or two people besides the
     * caller; a PERSONAL group two people besides him.
     */
    private JsonObject create(JsonObject body, Session session) {
        String type = Store.str(body, "groupType");
        if (!"ORG".equals(type) && !"PERSONAL".equals(type)) {
            return BackendServer.fail("群类型不正确");
        }
        Set<Long> members = new LinkedHashSet<>();
        members.add(session.userId);
        int depts = 0;
        if ("ORG".equals(type) && body.has("depts") && body.get("depts").isJsonArray()) {
            for (JsonElement dept : body.getAsJsonArray("depts")) {
                depts++;
                for (JsonObject emp : store.filter("employees", "deptId", Store.num(dept.getAsJsonObject(), "deptId"))) {
                    members.add(Store.num(emp, "userId"));
                }
            }
        }
        int people = 0;
        if (body.has("users") && body.get("users").isJsonArray()) {
            for (JsonElement user : body.getAsJsonArray("users")) {
                long userId = Store.num(user.getAsJsonObject(), "userId");
                if (store.find("users", "userId", userId) == null) {
                    return BackendServer.fail("用户不存在");
                }
                if (userId != session.userId && members.add(userId)) {
                    people++;
                }
            }
        }
        if (depts == 0 && people < 2) {
            return BackendServer.fail("请至少选择2人");
        }
        String name = Store.str(body, "groupName");
        if (name == null || name.trim().isEmpty() || name.length() > NAME_MAX) {
            return BackendServer.fail("群名称不正确");
        }
        JsonObject group = new JsonObject();
        group.addProperty("groupName", name.trim());
        group.addProperty("groupAvatar", "");
        group.addProperty("groupStatus", "A");
        group.addProperty("groupType", type);
        group.addProperty("groupMaster", session.userId);
        group.addProperty("orgId", Store.num(body, "orgId"));
        group.addProperty("needConfirm", "N");
        group.addProperty("allowApplyJoin", "Y");
        group.addProperty("creationDate", Store.now());
        group.addProperty("lastUpdate", System.currentTimeMillis());
        store.insert("groups", "groupId", group);
        for (long userId : members) {
            JsonObject row = new JsonObject();
            row.addProperty("groupId", Store.num(group, "groupId"));
            row.addProperty("userId", userId);
            store.insert("groupMembers", "memberId", row);
        }
        return groupReply(group);
    }

    /** The group and its members, as the app's MpGroups and MpGroupMembers. */
    private JsonObject groupReply(JsonObject group) {
        JsonArray memberRows = new JsonArray();
        for (JsonObject row : store.filter("groupMembers", "groupId", Store.num(group, "groupId"))) {
            long userId = Store.num(row, "userId");
            JsonObject member = new JsonObject();
            member.addProperty("memberId", Store.num(row, "memberId"));
            member.addProperty("sourceCode", "USER");
            member.addProperty("sourceId", String.valueOf(userId));
            member.addProperty("memberName", Store.str(store.find("users", "userId", userId), "userName"));
            memberRows.add(member);
        }
        JsonObject reply = BackendServer.ok();
        reply.add("group", group.deepCopy());
        reply.add("members", memberRows);
        return reply;
    }

    /** Body {"userId", "groupId"}: the group's master lets the user join his active group. */
    private JsonObject allowJoin(JsonObject body, Session session) {
        long userId = Store.num(body, "userId");
        JsonObject group = store.find("groups", "groupId", Store.num(body, "groupId"));
        if (group == null || !"A".equals(Store.str(group, "groupStatus"))) {
            return BackendServer.fail("群不存在");
        }
        if (Store.num(group, "groupMaster") != session.userId) {
            return BackendServer.fail("只有群主可以同意入群");
        }
        if (store.find("users", "userId", userId) == null) {
            return BackendServer.fail("用户不存在");
        }
        if (!"A".equals(status(group, userId))) {
            JsonObject row = new JsonObject();
            row.addProperty("groupId", Store.num(group, "groupId"));
            row.addProperty("userId", userId);
            store.insert("groupMembers", "memberId", row);
            group.addProperty("lastUpdate", System.currentTimeMillis());
        }
        return groupReply(group);
    }

    /** Body {"userId", "groupId"}: memberStatus A (a member of the active group), I (the group ended) or N. */
    private JsonObject checkMember(JsonObject body, Session session) {
        JsonObject group = store.find("groups", "groupId", Store.num(body, "groupId"));
        JsonObject reply = BackendServer.ok();
        reply.addProperty("memberStatus", group == null ? "N" : status(group, Store.num(body, "userId")));
        return reply;
    }

    private String status(JsonObject group, long userId) {
        if (store.find("groupMembers", "groupId", Store.num(group, "groupId"), "userId", userId) == null) {
            return "N";
        }
        return "A".equals(Store.str(group, "groupStatus")) ? "A" : "I";
    }

    /** Body {"lastSyncTime" (ms)}: the caller's groups changed since then, and the time to send next. */
    private JsonObject sync(JsonObject body, Session session) {
        long since = Store.num(body, "lastSyncTime");
        long now = System.currentTimeMillis();
        JsonArray groups = new JsonArray();
        for (JsonObject member : store.filter("groupMembers", "userId", session.userId)) {
            JsonObject group = store.find("groups", "groupId", Store.num(member, "groupId"));
            if (group != null && (since == 0 || Store.num(group, "lastUpdate") >= since)) {
                groups.add(group.deepCopy());
            }
        }
        JsonObject reply = BackendServer.ok();
        reply.add("groups", groups);
        reply.add("invalideGroups", new JsonArray());
        reply.add("removeGroups", new JsonArray());
        reply.addProperty("lastSyncTime", now);
        return reply;
    }
}
