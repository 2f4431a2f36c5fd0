/*
 * Turns request numbers into HTTP POSTs and their JSON replies into typed maps.
 * registerReuqstHandler must run first: it fills definitions from xml, which sendRequest reads to
 * build the URL and which toMap later reads to turn each reply key into a bean, a list of beans
 * or, for undeclared keys, plain maps and lists. Requests go through the app's Volley queue with
 * session headers. On a reply, the keys marked for saving are pushed to DBSyncHandler before the
 * event is posted.
 */
package com.dorlaria.request;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorlaria.app.VPClient;
import com.dorlaria.db.DBSyncHandler;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xmlpull.v1.XmlPullParser;

/**
 * Sends the numbered requests. Each number is defined in an xml resource of the app
 * ({@code <requests><request id="2" path="..."><reply key="user" type="bean class" list="true|false"/>}):
 * the service path under {@link UrlConstants#MP_HOST} and the type of each reply key; a reply key with
 * {@code save="update|replace"} is also stored in the user's database (DBSyncHandler 8 / 32). The reply is posted
 * on the default EventBus as a {@link RequestCompleteEvent}; a failure, or a refusal (an errCode other than "S"),
 * as a {@link RequestErrorEvent} with the reply's errMsg.
 */
public class RequestCenter {
    /**
     * Created lazily in getInstance under the class lock.
     */
    private static RequestCenter instance;

    /**
     * The same date pattern parses reply dates into Date fields and formats Date arguments in
     * toJson.
     */
    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    /**
     * Filled by registerReuqstHandler; a later request with the same id replaces an earlier one.
     */
    private final Map<Integer, Definition> definitions = new HashMap<>();

    /**
     * Holds one request's settings: the bean class of each reply key, whether that key holds a
     * JSON array, and its DBSyncHandler mode.
     */
    static class Definition {
        String path;
        Map<String, Class<?>> types = new HashMap<>();
        Map<String, Boolean> lists = new HashMap<>();
        Map<String, Integer> saves = new HashMap<>();
    }

    public static synchronized RequestCenter getInstance() {
        if (instance == null) {
            instance = new RequestCenter();
        }
        return instance;
    }

    /** Reads every xml resource listed in {@code rXmlClass} whose root is {@code <requests>}. */
    public void registerReuqstHandler(Context context, Class rXmlClass) throws Exception {
        // The public fields of an R.xml-style class are resource ids; any field that isn't an int
        // is skipped.
        for (Field field : rXmlClass.getFields()) {
            if (field.getType() != int.class) {
                continue;
            }
            XmlResourceParser parser = context.getResources().getXml(field.getInt(null));
            try {
                readDefinitions(parser);
            } finally {
                parser.close();
            }
        }
    }

    private void readDefinitions(XmlResourceParser parser) throws Exception {
        Definition current = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            // A resource whose root is not requests is skipped entirely, so other xml resources
            // can share the class.
            if (parser.getDepth() == 1 && !"requests".equals(tag)) {
                return;
            }
            if ("request".equals(tag)) {
                // A reply tag attaches to the most recent request; a reply before any request is
                // ignored.
                current = new Definition();
                current.path = parser.getAttributeValue(null, "path");
                // A missing or non-numeric id throws NumberFormatException and aborts
                // registration.
                definitions.put(Integer.parseInt(parser.getAttributeValue(null, "id")), current);
            } else if ("reply".equals(tag) && current != null) {
                String key = parser.getAttributeValue(null, "key");
                // An unknown bean class throws ClassNotFoundException, which also aborts
                // registration.
                current.types.put(key, Class.forName(parser.getAttributeValue(null, "type")));
                current.lists.put(key, "true".equals(parser.getAttributeValue(null, "list")));
                String save = parser.getAttributeValue(null, "save");
                if (save != null) {
                    // Any save value other than "replace" maps to DBSyncHandler.SAVE.
                    current.saves.put(key, "replace".equals(save) ? DBSyncHandler.REPLACE : DBSyncHandler.SAVE);
                }
            }
        }
    }

    /** Sends request {@code what} with the name/value pairs {@code kv}. */
    public void sendRequest(final int what, Object... kv) {
        final Definition definition = definitions.get(what);
        // An unknown number only posts an error event; nothing is sent.
        if (definition == null) {
            postError(what, null, "no request definition for " + what);
            return;
        }
        JSONObject body = new JSONObject();
        try {
            // Arguments go in name/value pairs and a trailing unpaired item is ignored: ("userId",
            // 5, "x") sends {"userId":5}.
            for (int i = 0; kv != null && i + 1 < kv.length; i += 2) {
                body.put(String.valueOf(kv[i]), toJson(kv[i + 1]));
            }
        } catch (JSONException e) {
            postError(what, e, e.getMessage());
            return;
        }
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A reply without errCode counts as success because the default is "S"; the
                // comparison ignores case.
                if (!"S".equalsIgnoreCase(response.optString("errCode", "S"))) {
                    postError(what, null, response.optString("errMsg"));
                    return;
                }
                RequestCompleteEvent event = new RequestCompleteEvent();
                event.what = what;
                // The body sent goes into the event so subscribers can see what was asked.
                event.request = body;
                try {
                    HashMap<String, Object> map = toMap(response, definition);
                    for (Map.Entry<String, Integer> save : definition.saves.entrySet()) {
                        // Pushed before the event is posted; if the reply lacked the key, the
                        // value pushed is null.
                        DBSyncHandler.push(save.getValue(), map.get(save.getKey()));
                    }
                    event.response = map;
                } catch (Exception e) {
                    postError(what, e, e.getMessage());
                    return;
                }
                EventBus.getDefault().post(event);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                postError(what, error, error.getMessage());
            }
        };
        VPClient.getInstance().getHttpManager().add(new JsonObjectRequest(Request.Method.POST,
                UrlConstants.MP_HOST + definition.path, body, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Session headers are fetched each time Volley asks for headers.
                return RequestUtils.sessionHeaders();
            }
        });
    }

    /**
     * Null becomes JSONObject.NULL so the key is still sent, strings, numbers and booleans pass
     * through, and anything else goes through Gson and back into a JSONObject or JSONArray, so a
     * List becomes an array.
     */
    private Object toJson(Object value) throws JSONException {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        return new JSONTokener(gson.toJson(value)).nextValue();
    }

    private HashMap<String, Object> toMap(JSONObject response, Definition definition) throws JSONException {
        HashMap<String, Object> map = new HashMap<>();
        Iterator<String> keys = response.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // JSON null values are skipped, so a null key and an absent key look the same to
            // handlers.
            if (response.isNull(key)) {
                continue;
            }
            Class<?> type = definition.types.get(key);
            Object value = response.get(key);
            if (type == null) {
                map.put(key, plain(value));
            } else if (definition.lists.get(key)) {
                map.put(key, gson.fromJson(value.toString(), TypeToken.getParameterized(List.class, type).getType()));
            } else {
                // A bare string is re-quoted with gson.toJson so Gson reads a JSON string literal;
                // objects and numbers pass their own JSON text.
                map.put(key, gson.fromJson(value instanceof String ? gson.toJson(value) : value.toString(), type));
            }
        }
        return map;
    }

    /**
     * Converts recursively into HashMap and ArrayList, dropping null members of objects.
     */
    private static Object plain(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            HashMap<String, Object> map = new HashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!object.isNull(key)) {
                    map.put(key, plain(object.get(key)));
                }
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(plain(array.get(i)));
            }
            return list;
        }
        return value;
    }

    /**
     * exception is null for refusals and missing definitions, and set for transport, JSON and
     * parse failures.
     */
    private static void postError(int what, Exception exception, String errMsg) {
        RequestErrorEvent event = new RequestErrorEvent();
        event.what = what;
        event.exception = exception;
        event.errMsg = errMsg;
        EventBus.getDefault().post(event);
    }
}
