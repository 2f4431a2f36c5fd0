package com.dorlaria.file;

import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.beans.gen.MpPhysicalFiles;
import com.dorlaria.chat.manager.VPIMClient;
import com.dorlaria.chat.util.DbOperationUtils;
import com.dorlaria.db.DBSyncHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The messages that wait for their files' upload (by each file's clientId; a video message waits for its video and
 * its thumbnail). When a file is on the server, its webPath goes into the message's content, at the path key of
 * the key that names the file ({@link #PATH_KEYS}: clientId → webPath, videoClientId → videoWebPath, ...). A file of
 * the message that nobody has queued yet is queued then; once all its files are up the message is sent. When an
 * upload fails, the message ends in ERROR (resent from its error mark).
 */
public class UploadFileReceiveManager {
    /** The content's key naming a file, and the key of its webPath. */
    private static final String[][] PATH_KEYS = {{"clientId", "webPath"}, {"videoClientId", "videoWebPath"},
            {"thumbnailCilentId", "thumbnailWebPath"}, {"imgClientId", "imagePath"}};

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
            waiting.values().removeAll(java.util.Collections.singleton(msg));
            msg.sendState = "ERROR";
            VPIMClient.getInstance().removePendingMsg(msg.clientId);
            DBSyncHandler.push(DBSyncHandler.SAVE, msg);
            return;
        }
        try {
            JSONObject content = new JSONObject(msg.messageContent);
            for (String[] keys : PATH_KEYS) {
                if (file.clientId.equals(content.optString(keys[0]))) {
                    content.put(keys[1], file.webPath);
                }
            }
            msg.messageContent = content.toString();
        } catch (JSONException e) {
            // not a JSON content: sent as it is
        }
        List<String> others = new ArrayList<>();
        for (Map.Entry<String, AbstractMsgHis> entry : waiting.entrySet()) {
            if (entry.getValue() == msg) {
                others.add(entry.getKey());
            }
        }
        if (!others.isEmpty()) {
            for (String clientId : others) {
                MpPhysicalFiles other = DbOperationUtils.getMpPhysicalFilesByClientId(clientId);
                if (other != null && !UploadQueueMgr.getIntance().isPending(clientId)) {
                    UploadQueueMgr.getIntance().addPendingFile(other);
                }
            }
            return;
        }
        VPIMClient.getInstance().getMsgRequestManager().sendMessage(msg, VPClient.getUserId(), msg.clientId);
    }
}
