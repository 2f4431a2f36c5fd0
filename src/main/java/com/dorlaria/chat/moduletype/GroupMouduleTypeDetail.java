/*
 * Gives the GROUP module type its bean class MpGroupMsgHis and keys its conversations by group.
 * The base class calls getContactId to pick each message's conversation, and the notification
 * title and content come from the stored group and the sender's name.
 */
package com.dorlaria.chat.moduletype;

import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.beans.gen.MpGroupMsgHis;
import com.dorlaria.beans.gen.MpGroups;
import com.dorlaria.chat.util.DbOperationUtils;
import com.dorlaria.utils.StringUtils;

/** Group chat (GROUP): the messages of a group, which is the conversation's contact. */
public class GroupMouduleTypeDetail extends BaseMouduleTypeDetail {

    @Override
    public String getMouduleTypeName() {
        return "GROUP";
    }

    @Override
    public Class getMouduleTypeClass() {
        return MpGroupMsgHis.class;
    }

    @Override
    public long getContactId(AbstractMsgHis msg) {
        if (msg == null) {
            return 0;
        }
        // A message whose groupId is 0 counts toward the group in toId. getDefaultMsgBean fills
        // groupId this way for GROUP when it has no group. For example, groupId 0 and toId 42 give
        // contact 42.
        return msg.groupId != 0 ? msg.groupId : msg.toId;
    }

    /** The group's name, "" while the group is not stored. */
    @Override
    public String getNotifyTitle(AbstractMsgHis msg) {
        MpGroups group = msg == null ? null : DbOperationUtils.getGroupsByGroupId(getContactId(msg));
        return group == null || group.groupName == null ? "" : group.groupName;
    }

    /** "sender: text". */
    @Override
    public String getNotifyContent(AbstractMsgHis msg) {
        String text = super.getNotifyContent(msg);
        String name = msg == null ? "" : VPClient.getInstance().getUserInfoManager().getName(msg.fromId);
        // A null or empty sender name leaves just the text, so no bare ": " prefix appears.
        return StringUtils.isNullOrEmpty(name) ? text : name + ": " + text;
    }

    @Override
    public String getToType() {
        return "GROUP";
    }
}
