package com.dorlaria.contact.utils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpContactsV;
import com.dorlaria.beans.gen.MpConversationHis;
import com.dorlaria.beans.gen.MpGroups;
import com.dorlaria.utils.SearchUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * What the forwarding screens offer, read from this device: the recent conversations with a person or a group,
 * and the contacts and groups whose name holds a search key. A limit of -1 means all.
 */
public class ForwardUtil {

    /** The conversations of single and group chats, pinned first, then the newest first. */
    public static List<MpConversationHis> getConversatoinList() {
        try {
            Dao<MpConversationHis, Object> dao = VPClient.getDao(MpConversationHis.class);
            if (dao == null) {
                return new ArrayList<>();
            }
            return dao.queryBuilder().orderByRaw("IS_TOP is 'Y' desc").orderBy("LAST_UPDATE_DATE", false)
                    .where().in("CONTACT_TYPE", "SINGLE", "USER", "GROUP").query();
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /** The contacts whose name or remark holds the key, by name. */
    public static List<MpContactsV> getContactList(String key, int limit) {
        try {
            Dao<MpContactsV, Object> dao = VPClient.getDao(MpContactsV.class);
            if (dao == null) {
                return new ArrayList<>();
            }
            QueryBuilder<MpContactsV, Object> builder = dao.queryBuilder();
            builder.orderBy("CONTACT_NAME", true).where().like("CONTACT_NAME", new SelectArg("%" + key + "%")).or()
                    .like("REMARK_NAME", new SelectArg("%" + key + "%"));
            if (limit > 0) {
                builder.limit((long) limit);
            }
            return builder.query();
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /** The groups the user is in (status A) whose name holds the key: {@link SearchUtil#searchGroupsByToken}. */
    public static List<MpGroups> getGroupsList(String key, int limit) {
        return SearchUtil.searchGroupsByToken(key, limit);
    }
}
