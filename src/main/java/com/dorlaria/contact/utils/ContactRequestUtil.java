/*
 * Sends requests to the backend's contact service and reports the answers through listeners. Each
 * of the three methods builds a JSON body, posts it with RequestUtils.rest to a service under
 * UrlConstants.MP_HOST, and handles the reply in Volley callbacks. A reply counts as a success
 * only when its errCode is "S", in any case; otherwise the server's errMsg goes to onFail. A
 * JSONException while building the body is reported to onFail at once, and no request is sent.
 * Every callback checks for a null listener before calling it, so a caller may pass none. JSON
 * lists and pages are turned into beans with a Gson from gson().
 */
package com.dorlaria.contact.utils;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorlaria.R;
import com.dorlaria.beans.Page;
import com.dorlaria.beans.gen.MpDepartments;
import com.dorlaria.beans.gen.MpEmployeeUserV;
import com.dorlaria.beans.gen.MpUsers;
import com.dorlaria.request.RequestUtils;
import com.dorlaria.request.UrlConstants;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Direct calls to the contact service of the backend.
 */
public class ContactRequestUtil {

    /**
     * Holds the answer as a plain map; getUserByAccount puts in two keys, errCode and users.
     */
    public interface RequestListener {
        void onSuccess(Map result);

        void onFail(String errMsg);
    }

    /** The answer of {@link #seachDeptAndEmployeeByToken}: the matches and the pages they fill. */
    public interface OnSeachDeptAndEmpListener {
        void onSuccess(List<MpDepartments> depts, List<MpEmployeeUserV> employees, Page empPage, Page deptPage);

        void onFail(String errMsg);
    }

    /** The answer of {@link #getValidateCode}: the code sent to the phone, or why none was sent. */
    public interface onValidateCodeListener {
        void onSuccess(String validateCode);

        void onFail(String errMsg);
    }

    /**
     * Looks up the users with this account. On success the map holds {@code users}: a List of MpUsers (empty when
     * none has the account).
     */
    public static void getUserByAccount(Context context, String account, final RequestListener listener) {
        // The text is read here, while the Context is at hand, so the later callbacks need only
        // the string.
        final String failText = context.getString(R.string.utils_request_fail);
        JSONObject body = new JSONObject();
        try {
            body.put("userCode", account);
        } catch (JSONException e) {
            // Failing to build the body is reported like a failed request, and the return keeps
            // any request from going out.
            if (listener != null) {
                listener.onFail(failText);
            }
            return;
        }
        RequestUtils.rest(UrlConstants.MP_HOST + "com.dorlaria.contact.svr.getUserByAccount.biz.ext", body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (listener == null) {
                            return;
                        }
                        // A reply without errCode gives "" from optString, so it counts as a
                        // failure, as does any code other than S.
                        if (!"S".equalsIgnoreCase(response.optString("errCode"))) {
                            String errMsg = response.optString("errMsg");
                            // An empty server message falls back to the general fail text, so the
                            // caller always gets something to show.
                            listener.onFail(errMsg == null || errMsg.length() == 0 ? failText : errMsg);
                            return;
                        }
                        // The list starts empty so both a missing users array and a null parse
                        // leave an empty list, never null; for example, the reply {"errCode":"S"}
                        // gives users = [].
                        List<MpUsers> users = new ArrayList<>();
                        JSONArray array = response.optJSONArray("users");
                        if (array != null) {
                            try {
                                // The array is turned back into text for Gson, and the TypeToken
                                // keeps the element type, MpUsers, that a plain List class would
                                // lose.
                                List<MpUsers> parsed = gson().fromJson(array.toString(),
                                        new TypeToken<List<MpUsers>>() {
                                        }.getType());
                                if (parsed != null) {
                                    users = parsed;
                                }
                            } catch (JsonParseException e) {
                                // A user entry that Gson can't read fails the whole lookup rather
                                // than giving a partial list.
                                listener.onFail(failText);
                                return;
                            }
                        }
                        Map<String, Object> result = new HashMap<>();
                        result.put("errCode", response.optString("errCode"));
                        result.put("users", users);
                        listener.onSuccess(result);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and server errors carry no message the user could read, so the
                        // general fail text goes out.
                        if (listener != null) {
                            listener.onFail(failText);
                        }
                    }
                });
    }

    /**
     * Has a validate code sent to {@code phone} (request 326's service); {@code type} says what it is for
     * (2: registering a new account). The listener gets the code, or the server's message (null when the
     * server could not be reached).
     */
    public static void getValidateCode(int type, Context context, String phone, final onValidateCodeListener listener) {
        // Unlike the other two methods, this one has no fallback text: a null message means the
        // body could not be built or the server gave no reply.
        JSONObject body = new JSONObject();
        try {
            body.put("telNo", phone);
            body.put("type", type);
        } catch (JSONException e) {
            if (listener != null) {
                listener.onFail(null);
            }
            return;
        }
        RequestUtils.rest(UrlConstants.MP_HOST + "com.dorlaria.contact.svr.sendValidateCodeToAccount.biz.ext", body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (listener == null) {
                            return;
                        }
                        // On success the code is read with optString, so a reply without
                        // validateCode passes "" to the listener.
                        if ("S".equalsIgnoreCase(response.optString("errCode"))) {
                            listener.onSuccess(response.optString("validateCode"));
                        } else {
                            // The server's message is passed on as it is, and may be "" when the
                            // reply has none.
                            listener.onFail(response.optString("errMsg"));
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (listener != null) {
                            listener.onFail(null);
                        }
                    }
                });
    }

    /**
     * Searches the departments and employees of the organisation whose name contains {@code token}, a page of
     * each; the request carries {@code tag}, so that a newer search can cancel it.
     */
    public static void seachDeptAndEmployeeByToken(Context context, long userId, long orgId, String token, Page empPage,
                                                   Page deptPage, String tag, final OnSeachDeptAndEmpListener listener) {
        final String failText = context.getString(R.string.utils_request_fail);
        JSONObject body = new JSONObject();
        try {
            body.put("userId", userId);
            body.put("orgId", orgId);
            body.put("token", token);
            // A null page is left out of the body, so the server gets no empPage or deptPage key
            // at all.
            if (empPage != null) {
                // The page goes through Gson to JSON text and back into a JSONObject, so it nests
                // as an object; the JSONObject parse can throw JSONException, caught below.
                body.put("empPage", new JSONObject(gson().toJson(empPage)));
            }
            if (deptPage != null) {
                body.put("deptPage", new JSONObject(gson().toJson(deptPage)));
            }
        } catch (JSONException e) {
            if (listener != null) {
                listener.onFail(failText);
            }
            return;
        }
        RequestUtils.rest(UrlConstants.MP_HOST + "com.dorlaria.contact.svr.seachDeptAndEmployeeByToken.biz.ext", body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (listener == null) {
                            return;
                        }
                        if (!"S".equalsIgnoreCase(response.optString("errCode"))) {
                            String errMsg = response.optString("errMsg");
                            listener.onFail(errMsg == null || errMsg.length() == 0 ? failText : errMsg);
                            return;
                        }
                        // A missing array or page makes String.valueOf give "null", which Gson
                        // reads as null, so the listener can receive null lists or pages when the
                        // server leaves them out.
                        try {
                            Gson gson = gson();
                            List<MpDepartments> depts = gson.fromJson(String.valueOf(response.optJSONArray("depts")),
                                    new TypeToken<List<MpDepartments>>() {
                                    }.getType());
                            List<MpEmployeeUserV> employees = gson.fromJson(String.valueOf(response.optJSONArray("employees")),
                                    new TypeToken<List<MpEmployeeUserV>>() {
                                    }.getType());
                            Page emp = gson.fromJson(String.valueOf(response.optJSONObject("empPage")), Page.class);
                            Page dept = gson.fromJson(String.valueOf(response.optJSONObject("deptPage")), Page.class);
                            listener.onSuccess(depts, employees, emp, dept);
                        } catch (JsonParseException e) {
                            // Any part that can't be parsed fails the whole search, so the
                            // listener never gets half the answer.
                            listener.onFail(failText);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (listener != null) {
                            listener.onFail(failText);
                        }
                    }
                }, tag);
    }

    /**
     * A new Gson each call, with the date format the beans' date fields are read and written in.
     */
    private static Gson gson() {
        return new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    }
}
