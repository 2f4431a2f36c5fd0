package com.dorlaria.chat.activity;

/** The chat screen of a public number (extras "id": the public number's app id, "name"). */
public class ServiceNoChatActivity extends ChatActivity {
    @Override
    public String getModuleType() {
        return "PUBLICNO";
    }
}
