/*
 * Looks up a group's name and avatar by id. Each getter first reads an in-memory map, and on a
 * miss loads the MpGroups entity through DAOUtils and stores it for later calls. Both getters
 * share that map, so loading one field also serves the other.
 */
package com.dorlaria.utils;

import com.dorlaria.beans.gen.MpGroups;
import com.dorlaria.db.DAOUtils;

import java.util.HashMap;
import java.util.Map;

public class GroupInfoManager {
    private Map<Long, MpGroups> groups = new HashMap<>();

    public String getGroupName(long groupId) {
        String name = "";
        // A hit needs a non-null entry; ids with no stored entity are never cached, so each call
        // for them repeats the database lookup and returns "".
        if (groups.containsKey(groupId) && groups.get(groupId) != null) {
            name = groups.get(groupId).groupName;
        } else {
            Object object = DAOUtils.getEntity(MpGroups.class, groupId);
            if (object != null && object instanceof MpGroups) {
                MpGroups mpGroups =  (MpGroups) object;
                name = mpGroups.groupName;
                // Cached under the entity's own groupId, not under the id that was asked for.
                groups.put(mpGroups.groupId, mpGroups);
            }
        }
        return name;
    }

    public String getGroupAvatar(long groupId) {
        String avatar = "";
        if (groups.containsKey(groupId) && groups.get(groupId) != null) {
            avatar = groups.get(groupId).groupAvatar;
        } else {
            Object object = DAOUtils.getEntity(MpGroups.class, groupId);
            if (object != null && object instanceof MpGroups) {
                MpGroups mpGroups = (MpGroups) object;
                avatar = mpGroups.groupAvatar;
                groups.put(mpGroups.groupId, mpGroups);
            }
        }
        return avatar;
    }
}
