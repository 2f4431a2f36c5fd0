package com.dorlaria.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorlaria.app.VPClient;
import com.dorlaria.utils.StringUtils;
import com.dorlaria.utils.SharedPreferencesUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** Direct JSON calls to the backend, outside the numbered requests. */
public class RequestUtils {

    /** POSTs {@code body} to {@code url} with the session header; the answer goes to the listeners. */
    public static void rest(String url, JSONObject body, Response.Listener<JSONObject> listener,
                            Response.ErrorListener errorListener) {
        rest(url, body, listener, errorListener, null);
    }

    /** As above, the request tagged so that {@code getHttpManager().cancelAll(tag)} can drop it. */
    public static void rest(String url, JSONObject body, Response.Listener<JSONObject> listener,
                            Response.ErrorListener errorListener, Object tag) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, body, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return sessionHeaders();
            }
        };
        if (tag != null) {
            request.setTag(tag);
        }
        VPClient.getInstance().getHttpManager().add(request);
    }

    static Map<String, String> sessionHeaders() {
        Map<String, String> headers = new HashMap<>();
        String sessionId = SharedPreferencesUtils.getString("vsessionid", "");
        if (!StringUtils.isNullOrEmpty(sessionId)) {
            headers.put("vsessionid", sessionId);
        }
        return headers;
    }
}
