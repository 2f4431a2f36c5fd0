package com.dorlaria.file;

import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.beans.gen.MpPhysicalFiles;
import com.dorlaria.chat.manager.VPIMClient;
import com.dorlaria.db.DBSyncHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The messages that wait for their file's upload (by the file's clientId). When the file is on the server, its
 * webPath goes into the message's content (the "webPath" of the content whose "clientId" names the file) and the
 * message is sent; when the upload fails, the message ends in ERROR (resent from its error mark).
 */
public class UploadFileReceiveManager {
    private final Map<String, AbstractMsgHis> waiting = new HashMap<>();

    public void addFileMsgInfo(String clientId, AbstractMsgHis msg, String moduleType) {
        if (clientId == null || msg == null) {
            return;
        }
        msg.moduleType = moduleType;
        waiting.put(clientId, msg);
    }

    void onUploaded(MpPhysicalFiles file, boolean uploaded) {
        AbstractMsgHis msg = waiting.remove(file.clientId);
        if (msg == null) {
            return;
        }
        if (!uploaded) {
            msg.sendState = "ERROR";
            VPIMClient.getInstance().removePendingMsg(msg.clientId);
            DBSyncHandler.push(DBSyncHandler.SAVE, msg);
            return;
        }
        try {
            JSONObject content = new JSONObject(msg.messageContent);
            if (file.clientId.equals(content.optString("clientId"))) {
                content.put("webPath", file.webPath);
                msg.messageContent = content.toString();
            }
        } catch (JSONException e) {
            // not a JSON content: sent as it is
        }
        VPIMClient.getInstance().getMsgRequestManager().sendMessage(msg, VPClient.getUserId(), msg.clientId);
    }
}
