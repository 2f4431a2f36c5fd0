/*
 * Sends the user-registration requests to the server: finding departments to join, looking up
 * customers, saving a registration, loading one by id and approving it. Every method follows the
 * same path. It builds a Gson with a fixed date pattern and puts the arguments into a JSON body.
 * It passes the URL, body, success listener and error listener to RequestUtils.rest. On success it
 * copies the expected fields that are present and non-null into a HashMap for
 * RegisterRequestListener.onSuccess. Network errors go to onFail. The methods return nothing, so
 * callers get results only through the listener.
 */
package com.dorlaria.sie.utils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.Page;
import com.dorlaria.beans.gen.MpDepartments;
import com.dorlaria.request.RequestUtils;
import com.dorlaria.request.UrlConstants;
import com.dorlaria.sie.bean.AprovalBean;
import com.dorlaria.sie.bean.MpUserRegister;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RegisterApiUtil {

    /*
     * 查找待加入的部门
     * */
    public static void queryDeptTree4Register(long parentDeptId, Page page, String token, RegisterRequestListener requestListener) {
        // The same Gson writes the request and, because the callback captures it, also parses the
        // reply. Any Date fields in Page or the beans therefore use this pattern in both
        // directions, and the server has to use the same format.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        // The service name is joined straight onto MP_HOST with no separator, so MP_HOST must
        // already end where the service name begins.
        String url = UrlConstants.MP_HOST + "com.dorlaria.sie.hyw.svr.queryDept4RegisterWithTk.biz.ext";
        Map<String, Object> params = new HashMap<>();
        try {
            params.put("parentDeptId", parentDeptId);
            params.put("page", page);
            params.put("token", token);
            // The map goes through Gson text and then into a JSONObject, so Page becomes a nested
            // object built from its fields. A JSONException thrown here lands in the outer catch,
            // and then neither listener method is called.
            JSONObject jsonObject = new JSONObject(gson.toJson(params));
            RequestUtils.rest(url, jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject data) {
                    try {
                        HashMap<String, Object> res = new HashMap<>();
                        if (data != null) {
                            // has() checks that the key exists and isNull() rejects a JSON null,
                            // so a key missing from res means the field was absent or null.
                            // errCode is stored as the raw JSON value, which may be a number or a
                            // string, so callers must not assume a type.
                            if (data.has("errCode") && !data.isNull("errCode") && data.get("errCode") != null) {
                                res.put("errCode", data.get("errCode"));
                            }
                            if (data.has("errMsg") && !data.isNull("errMsg") && data.get("errMsg") != null) {
                                res.put("errMsg", data.get("errMsg"));
                            }
                            if (data.has("depts") && !data.isNull("depts") && data.get("depts") != null) {

                                // The TypeToken keeps the generic type so Gson builds a
                                // List<MpDepartments> and not a list of maps. If depts is not an
                                // array, getJSONArray throws, the catch below prints it and
                                // onSuccess is skipped.
                                res.put("depts", gson.fromJson(data.getJSONArray("depts").toString(),
                                        new TypeToken<List<MpDepartments>>() {
                                        }.getType()));
                            }
                            // onSuccess also fires when the server reports an error in errCode or
                            // errMsg, so callers must check those keys. A null response body
                            // reaches neither listener method.
                            if (requestListener != null) {
                                requestListener.onSuccess(res);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    if (requestListener != null) {
                        // The Volley error message can be null, so onFail implementations must
                        // accept null.
                        requestListener.onFail(volleyError.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            // A failure while building the request is only printed, and the listener is never
            // told.
            e.printStackTrace();
        }

    }

    /*
     * 通过key查询公司
     * */
    public static void searchDept4RegisterBytoken(String token, String page, RegisterRequestListener requestListener) {
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        String url = UrlConstants.MP_HOST + "com.dorlaria.sie.hyw.svr.searchDept4RegisterBytoken.biz.ext";
        Map<String, Object> params = new HashMap<>();
        try {
            params.put("token", token);
            // Here page is a String, so it is sent as a JSON string, whereas
            // queryDeptTree4Register sends a nested Page object.
            params.put("page", page);
            JSONObject jsonObject = new JSONObject(gson.toJson(params));
            RequestUtils.rest(url, jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject data) {
                    try {
                        HashMap<String, Object> res = new HashMap<>();
                        if (data != null) {
                            if (data.has("errCode") && !data.isNull("errCode") && data.get("errCode") != null) {
                                res.put("errCode", data.get("errCode"));
                            }
                            if (data.has("errMsg") && !data.isNull("errMsg") && data.get("errMsg") != null) {
                                res.put("errMsg", data.get("errMsg"));
                            }
                            // The result has the same shape as queryDeptTree4Register: errCode,
                            // errMsg and a depts list of MpDepartments.
                            if (data.has("depts") && !data.isNull("depts") && data.get("depts") != null) {
                                res.put("depts", gson.fromJson(data.getJSONArray("depts").toString(),
                                        new TypeToken<List<MpDepartments>>() {
                                        }.getType()));
                            }
                            if (requestListener != null) {
                                requestListener.onSuccess(res);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    if (requestListener != null) {
                        requestListener.onFail(volleyError.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /*
     * 查询客户(公司)信息
     * */
    public static void queryCustomerInfo(String customerName, Page page, RegisterRequestListener requestListener) {
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        String url = UrlConstants.MP_HOST + "com.cms.qrmanage.productionManager.queryCustomerInfo.biz.ext";
        try {
            // customerName is nested one level down, which gives the body
            // {"params":{"customerName":...},"page":{...},"userId":...}.
            HashMap<String, Object> params = new HashMap<>();
            params.put("customerName",customerName);

            HashMap<String, Object> valueMap = new HashMap<>();
            valueMap.put("params",params);
            valueMap.put("page",page);
            // The current user's id is taken from VPClient at call time and sent without a check.
            valueMap.put("userId",VPClient.getUserId());

            JSONObject jsonObject = new JSONObject(gson.toJson(valueMap));
            RequestUtils.rest(url, jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject data) {
                    try {
                        HashMap<String, Object> res = new HashMap<>();
                        if (data != null) {
                            // Only page and datas are read here, so a server error shows up only
                            // as missing keys. The returned page is a new Page object parsed from
                            // the reply, not the one that was passed in. getJSONObject throws if
                            // page is not an object, and then onSuccess is skipped.
                            if (data.has("page") && !data.isNull("page") && data.get("page") != null) {
                                res.put("page", gson.fromJson(data.getJSONObject("page").toString(),
                                        Page.class));
                            }
                            // datas becomes a List<AprovalBean>, and its Date fields are read with
                            // the same date pattern.
                            if (data.has("datas") && !data.isNull("datas") && data.get("datas") != null) {
                                res.put("datas", gson.fromJson(data.getJSONArray("datas").toString(),
                                        new TypeToken<List<AprovalBean>>() {
                                        }.getType()));
                            }
                            if (requestListener != null) {
                                requestListener.onSuccess(res);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    if (requestListener != null) {
                        requestListener.onFail(volleyError.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /*
     * 保存注册信息
     * */
    public static void saveRegisterInfo(MpUserRegister registerInfo, long deptId, RegisterRequestListener listener) {
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        String url = UrlConstants.MP_HOST + "com.dorlaria.sie.hyw.svr.saveRegisterInfo.biz.ext";
        try {
            Map<String, Object> params = new HashMap<>();
            // registerInfo is written by Gson as a nested object, with its Date fields formatted
            // using the pattern above.
            params.put("registerInfo", registerInfo);
            params.put("deptId", deptId);

            JSONObject jsonObject = new JSONObject(gson.toJson(params));
            RequestUtils.rest(url, jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject data) {
                    try {
                        HashMap<String, Object> res = new HashMap<>();
                        if (data != null) {
                            if (data.has("errCode") && !data.isNull("errCode") && data.get("errCode") != null) {
                                res.put("errCode", data.get("errCode"));
                            }
                            if (data.has("errMsg") && !data.isNull("errMsg") && data.get("errMsg") != null) {
                                // Unlike the other methods, errMsg is turned into a String here,
                                // so res.get("errMsg") from this call is always a String.
                                res.put("errMsg", data.get("errMsg").toString());
                            }
                            if (listener != null) {
                                listener.onSuccess(res);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    if (listener != null) {
                        listener.onFail(volleyError.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * 根据RegisterId获得注册信息
     * */
    public static void getRegisterInfoById(long registerId, RegisterRequestListener requestListener) {
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        String url = UrlConstants.MP_HOST + "com.dorlaria.sie.hyw.svr.getRegisterInfoById.biz.ext";
        // The body is built directly as a JSONObject, not through Gson, because it holds only a
        // number.
        JSONObject jsonObject = new JSONObject();
        try {
            // A registerId of 0 is left out, so the server receives an empty object {}.
            if (registerId != 0) {
                jsonObject.put("registerId", registerId);
            }
            RequestUtils.rest(url, jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject data) {
                    try {
                        HashMap<String, Object> res = new HashMap<>();
                        if (data != null) {
                            if (data.has("errCode") && !data.isNull("errCode") && data.get("errCode") != null) {
                                res.put("errCode", data.get("errCode"));
                            }
                            if (data.has("errMsg") && !data.isNull("errMsg") && data.get("errMsg") != null) {
                                res.put("errMsg", data.get("errMsg"));
                            }
                            if (data.has("register") && !data.isNull("register") && data.get("register") != null) {
                                // register is parsed into an MpUserRegister using the date
                                // pattern, so its dates must match yyyy-MM-dd HH:mm:ss.
                                res.put("register", gson.fromJson(data.getJSONObject("register").toString(),
                                        MpUserRegister.class));
                            }
                            if (requestListener != null) {
                                requestListener.onSuccess(res);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    if (requestListener != null) {
                        requestListener.onFail(volleyError.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * 批准用户请求
     * */
    public static void approveRegister(long registerId,
                                       long userId,
                                       long clientId,
                                       String clientName, RegisterRequestListener requestListener) {
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        String url = UrlConstants.MP_HOST + "com.dorlaria.sie.hyw.svr.approveRegister.biz.ext";
        JSONObject jsonObject = new JSONObject();
        try {
            // org.json's put with a null value removes the key, so a null clientName is simply not
            // sent.
            jsonObject.put("registerId", registerId);
            jsonObject.put("userId", userId);
            jsonObject.put("clientId", clientId);
            jsonObject.put("clientName", clientName);
            RequestUtils.rest(url, jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject data) {
                    try {
                        HashMap<String, Object> res = new HashMap<>();
                        if (data != null) {
                            if (data.has("errCode") && !data.isNull("errCode") && data.get("errCode") != null) {
                                res.put("errCode", data.get("errCode"));
                            }
                            if (data.has("errMsg") && !data.isNull("errMsg") && data.get("errMsg") != null) {
                                res.put("errMsg", data.get("errMsg"));
                            }
                            // Only errCode and errMsg are returned, and callers read success or
                            // failure from them.
                            if (requestListener != null) {
                                requestListener.onSuccess(res);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    if (requestListener != null) {
                        requestListener.onFail(volleyError.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The keys in the map given to onSuccess depend on which method made the call, as each
     * method's response handler shows. onFail gets the Volley error message.
     */
    public interface RegisterRequestListener {

        void onSuccess(HashMap<String, Object> res);

        void onFail(String errMsg);
    }

}
