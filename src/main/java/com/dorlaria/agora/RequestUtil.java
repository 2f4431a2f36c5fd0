/*
 * Wraps three server calls in one pattern: each builds a JSON body, posts it to an MP_HOST
 * endpoint through RequestUtils.rest, and turns the reply into a single callback outcome. A reply
 * counts as success only when errCode reads "S"; then a named field, or nothing, goes to
 * onSuccess, while any other code passes errMsg to onFail. Network errors, parse errors and
 * request-building errors all end in onFail, and every callback call is guarded, so callBack may
 * be null.
 */
package com.dorlaria.agora;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorlaria.app.VPClient;
import com.dorlaria.request.RequestUtils;
import com.dorlaria.request.UrlConstants;
import com.dorlaria.utils.LogUtils;

import org.json.JSONObject;

public class RequestUtil {
    /**
     * onSuccess gets the extracted payload as a string; onFail gets a message that may be empty
     * and an exception that may be null, depending on which path failed.
     */
    public interface RequestCallBack{
        void onSuccess(String data);
        void onFail(String msg,Exception e);
    }
    /**
     * Asks the server for a channel token for uid in channelName using the given certificate and
     * appid; on success the reply's "token" field is handed back.
     */
    public static void getChannelKey(long uid,String channelName,String certificate,String appid,RequestCallBack callBack){
        try{
            String url= UrlConstants.MP_HOST+"com.dorlaria.agora.svr.getChannelKey.biz.ext";
            JSONObject json=new JSONObject();
            json.put("uid",uid);
            json.put("channelName",channelName);
            json.put("certificate",certificate);
            json.put("appId",appid);
            RequestUtils.rest(url, json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try{
                        LogUtils.e(getClass().getSimpleName(),"--------getChannelKey--onResponse----"+response.optString("errCode"));
                        // isNull is true both for an absent key and for a JSON null, so either
                        // case stops here with a fixed message before get could throw.
                        if( response.isNull("errCode") || !response.has("errCode")
                            || (response.get("errCode") == null))
                        {
                            if(callBack!=null){
                                callBack.onFail("response no error code",null);
                            }
                            return;
                        }
                        // errCode is compared by its string form, so a string "S" matches; any
                        // other value reads errMsg, and if errMsg is absent getString throws and
                        // the catch below reports onFail with that exception.
                        if("S".equals(response.get("errCode").toString())){
                            String data=response.getString("token");
                            if(callBack!=null){
                                callBack.onSuccess(data);
                            }
                        }else{
                            String msg=response.getString("errMsg");
                            if(callBack!=null){
                                callBack.onFail(msg,null);
                            }
                        }
                    }catch(Exception e){
                        // This catch also covers exceptions thrown from inside the callback calls
                        // above, so a callback that throws is followed by a further onFail call
                        // with an empty message.
                        e.printStackTrace();
                        if(callBack!=null){
                            callBack.onFail("",e);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Transport or HTTP failures reach here; the VolleyError goes to onFail as the
                    // exception, with an empty message.
                    LogUtils.e(getClass().getSimpleName(),"--------getChannelKey--onErrorResponse----"+error.getMessage());
                    if(callBack!=null){
                        callBack.onFail("",error);
                    }
                }
            });
        }catch (Exception e){
            // Failures while building the body or starting the request are reported right away,
            // before any reply, and without the exception itself.
            e.printStackTrace();
            if(callBack!=null){
                callBack.onFail("",null);
            }
        }
    }
    /**
     * Fetches the server's current date with an empty body; the "sysdate" field is passed through
     * as text, with no parsing.
     */
    public static void getJVMDate(RequestCallBack callBack){
        try{
            String url= UrlConstants.MP_HOST+"com.dorlaria.agora.svr.getJVMDate.biz.ext";
            JSONObject json=new JSONObject();
            RequestUtils.rest(url, json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try{
                        LogUtils.e(getClass().getSimpleName(),"--------getJVMDate--onResponse----"+response.toString());
                        if( response.isNull("errCode") || !response.has("errCode")
                            || (response.get("errCode") == null))
                        {
                            if(callBack!=null){
                                callBack.onFail("response no error code",null);
                            }
                            return;
                        }
                        if("S".equals(response.get("errCode").toString())){
                            String data=response.getString("sysdate");
                            if(callBack!=null){
                                callBack.onSuccess(data);
                            }
                        }else{
                            String msg=response.getString("errMsg");
                            if(callBack!=null){
                                callBack.onFail(msg,null);
                            }
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                        if(callBack!=null){
                            callBack.onFail("",e);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LogUtils.e(getClass().getSimpleName(),"--------getChannelKey--onErrorResponse----"+error.getMessage());
                    if(callBack!=null){
                        callBack.onFail("",error);
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            if(callBack!=null){
                callBack.onFail("",null);
            }
        }
    }
    /**
     * Sends a chat invitation on channel to members; the current user from VPClient fills both
     * userId and ownner, and success carries an empty string because the reply body is not read.
     */
    public static void sendChatInvit(String channel,String avatar,String members,
                                     String displayText,String sourceCode,String messageContent,
                                     String name,long attribute5,RequestCallBack callBack){
        try{
            String url= UrlConstants.MP_HOST+"com.dorlaria.appmgr.publicnosvr.broadcastPublicNo1Msg.biz.ext";
            JSONObject json= new JSONObject();
            json.put("userId", VPClient.getUserId());
            json.put("ownner",VPClient.getUserId());
            json.put("channel",channel);
            json.put("avatar",avatar);
            // Keys go out exactly as spelled here, "menbers" and "ownner" included, so renaming
            // one changes what the server receives.
            json.put("menbers",members);
            json.put("displayText",displayText);
            json.put("sourceCode",sourceCode);
            json.put("messageContent",messageContent);
            json.put("name",name);
            json.put("attribute5",attribute5);
            RequestUtils.rest(url, json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try{
                        if( response.isNull("errCode") || !response.has("errCode")
                            || (response.get("errCode") == null))
                        {
                            if(callBack!=null){
                                callBack.onFail("response no error code",null);
                            }
                            return;
                        }
                        if("S".equals(response.get("errCode").toString())){
                            String data="";
                            if(callBack!=null){
                                callBack.onSuccess(data);
                            }
                        }else{
                            String msg=response.getString("errMsg");
                            if(callBack!=null){
                                callBack.onFail(msg,null);
                            }
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                        if(callBack!=null){
                            callBack.onFail("",e);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Unlike the other two methods, this path logs nothing before reporting the
                    // failure.
                    if(callBack!=null){
                        callBack.onFail("",error);
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            if(callBack!=null){
                callBack.onFail("",null);
            }
        }
    }
}
