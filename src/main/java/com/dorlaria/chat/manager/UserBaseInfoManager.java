package com.dorlaria.chat.manager;

import android.content.Context;

import com.android.volley.Response;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpUserBaseIinfo;
import com.dorlaria.db.DAOUtils;
import com.dorlaria.db.DBSyncHandler;
import com.dorlaria.request.RequestUtils;
import com.dorlaria.request.UrlConstants;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Names and avatars of the users the app shows (table MP_USER_BASE_IINFO of the current user's database), with a
 * cache in memory. The message syncs and the friend screens hand in what the server sends; the lists and chats
 * read from here. A user that is not known gives "" as name and avatar, and his profile is asked for (once): when it
 * comes, it is stored and posted on the default EventBus (an MpUserBaseIinfo), for the screens that show him.
 */
public class UserBaseInfoManager {
    private static final Pattern AT_USER = Pattern.compile("@\\{(\\d{1,18})\\}");
    private final Map<Long, MpUserBaseIinfo> cache = new HashMap<>();
    private final Set<Long> asked = new HashSet<>();

    public UserBaseInfoManager() {
    }

    /** The same as {@link #UserBaseInfoManager()}: the data comes from the current user's database. */
    public UserBaseInfoManager(Context context) {
        this();
    }

    public String getName(long userId) {
        MpUserBaseIinfo info = getUserBaseInfo(userId);
        return info == null || info.userName == null ? "" : info.userName;
    }

    public String getAvatar(long userId) {
        MpUserBaseIinfo info = getUserBaseInfo(userId);
        return info == null || info.avatar == null ? "" : info.avatar;
    }

    /** Stores the user infos of the list; entries of other types are skipped. */
    public void updateUserBaseInfo(List<?> infos) {
        if (infos == null || infos.isEmpty()) {
            return;
        }
        for (Object item : infos) {
            if (item instanceof MpUserBaseIinfo) {
                updateUserBaseInfo((MpUserBaseIinfo) item);
            }
        }
    }

    public void updateUserBaseInfo(MpUserBaseIinfo info) {
        if (info == null || info.userId == 0) {
            return;
        }
        synchronized (cache) {
            cache.put(info.userId, info);
        }
        DBSyncHandler.push(DBSyncHandler.SAVE, info);
    }

    /**
     * The text with each mention of a user, written {@code @{userId}}, shown as {@code @name} (the id itself when
     * the user is not known). Null stays null.
     */
    public String changeAtNameStr(String text) {
        if (text == null || text.indexOf("@{") < 0) {
            return text;
        }
        Matcher m = AT_USER.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            long userId = Long.parseLong(m.group(1));
            String name = getName(userId);
            m.appendReplacement(out, Matcher.quoteReplacement("@" + (name.length() == 0 ? m.group(1) : name)));
        }
        m.appendTail(out);
        return out.toString();
    }

    private MpUserBaseIinfo getUserBaseInfo(long userId) {
        if (userId == 0) {
            return null;
        }
        synchronized (cache) {
            MpUserBaseIinfo info = cache.get(userId);
            if (info != null) {
                return info;
            }
        }
        MpUserBaseIinfo info = DAOUtils.getEntity(MpUserBaseIinfo.class, userId);
        if (info != null) {
            synchronized (cache) {
                cache.put(userId, info);
            }
        } else {
            askProfile(userId);
        }
        return info;
    }

    /** The user's profile (the service of request 67), asked once. */
    private void askProfile(final long userId) {
        synchronized (asked) {
            if (!asked.add(userId)) {
                return;
            }
        }
        JSONObject body = new JSONObject();
        try {
            body.put("targetUserId", userId);
            body.put("userId", VPClient.getUserId());
        } catch (JSONException e) {
            return;
        }
        RequestUtils.rest(UrlConstants.MP_HOST + "com.dorlaria.contact.svr.getUserDetail.biz.ext", body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        JSONObject user = response.optJSONObject("userInfo");
                        if (user != null) {
                            MpUserBaseIinfo info = new MpUserBaseIinfo();
                            info.userId = userId;
                            info.userName = user.optString("userName", null);
                            info.nickName = user.optString("nickName", null);
                            info.avatar = user.optString("avatar", null);
                            updateUserBaseInfo(info);
                            EventBus.getDefault().post(info);
                        }
                    }
                }, null);
    }
}
