/*
 * Holds the shared keys and codes of the audio/video call flow. AgoraUtils writes the Intent extra
 * keys and PhoneCallRespondActivity reads them. It also holds the chat-type values, the validity
 * window for incoming call invites, and the respond reason codes carried by APC_PHONE_RESPOND
 * messages.
 */
package com.dorlaria.agora;

public class AGConstants {

	public static final String ACTION_KEY_AGORA_CHAT_TYPE = "action_key_agora_chat_type";
	public static final String ACTION_KEY_CHANNEL_NAME = "action_key_channel_name";
	public static final String ACTION_KEY_ID = "action_key_id";
	public static final String ACTION_KEY_MODULE_TYPE = "action_key_module_type";
	public static final String ACTION_KEY_INITIATIVE = "action_key_initiative";
	public static final String ACTION_KEY_CHAT_NAME = "action_key_chat_name";
	//群组消息
	public static final String ACTION_KEY_MPSVRMSGHIS = "action_key_MpSvrMsgHis";
	public static final String ACTION_KEY_GROUP_ID = "action_key_group_id";

	/**
	 * These are the accepted sourceCode values on a call invite; any other value is treated as
	 * VIDEO.
	 */
	public static final String AGORA_CHAT_TYPE_AUDIO = "AUDIO_ONLY";
	public static final String AGORA_CHAT_TYPE_VIDEO = "VIDEO";

	/**
	 * 60 000 ms; an invite sent more than this long before the server's current time is dropped.
	 */
	public static final int VALID_TIME = 60 * 1000;

	/**
	 * Stored as sourceCode on respond messages, while the numeric code below goes in sourceId.
	 */
	public static final String APC_PHONE_RESPOND_SOURCE_CODE = "REASON";
	public static final String APC_PHONE_RESPOND_0 = "0";
	public static final String APC_PHONE_RESPOND_1 = "1";//拒绝
	public static final String APC_PHONE_RESPOND_2 = "2";//忙
	public static final String APC_PHONE_RESPOND_3 = "3";//通话中
	public static final String APC_PHONE_RESPOND_4 = "4";//取消
	public static final String APC_PHONE_RESPOND_5 = "5";//无人接听

    /**
     * When this is empty, answering forwards straight to the chat screen; otherwise a channel key
     * is requested first.
     */
    public static String AGORA_APP_CERTIFICATE = "";
	public static String AGORA_APP_ID = "";
}
