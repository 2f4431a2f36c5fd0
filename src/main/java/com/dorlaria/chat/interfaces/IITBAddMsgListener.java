package com.dorlaria.chat.interfaces;

import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.beans.gen.MpPhysicalFiles;

/**
 * How a toolbar app sends through the chat screen (the arguments are those of VPIMClient.getDefaultMsgBean).
 */
public interface IITBAddMsgListener {
    /** Sends the message at once. */
    void sendMsgListener(long toId, long fromId, String moduleType, String msgType, long specialFlag, long sendMode,
                         String messageContent, String displayText);

    /** Sends the message at once, with the sourceId that names what it is about (a lucky money's order). */
    void sendMsgListener(long toId, long fromId, String moduleType, String msgType, long specialFlag, long sendMode,
                         String messageContent, String displayText, String sourceId);

    /**
     * Shows the message (with this clientId) as being sent; it goes out once its file, the upload record with the
     * same clientId, is on the server.
     */
    AbstractMsgHis sendLocalMsgListener(String clientId, long toId, long fromId, String moduleType, String msgType,
                                        long specialFlag, long sendMode, String messageContent, String displayText);

    /** Queues the file for upload. */
    void uploadFile(MpPhysicalFiles file);
}
