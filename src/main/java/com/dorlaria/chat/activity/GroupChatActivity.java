package com.dorlaria.chat.activity;

/** The chat screen of a group (extras "id": the group, "name"). */
public class GroupChatActivity extends ChatActivity {
    @Override
    public String getModuleType() {
        return "GROUP";
    }
}
