/*
 * Renders a forwarded-app message. Its text is JSON whose responseContent array holds items with a
 * title and an arguments object. Binding runs the shared setup, reads those items, and shows the
 * title. When a package name is found, a tap on the text launches that app through AppLauncher
 * with the collected arguments. A parse error is logged; the label shows whatever title had been
 * read before the error, or stays empty, and without a package name the tap is cleared.
 */
package com.dorlaria.chat.msgtype;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorlaria.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.appshop.AppLauncher;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.beans.gen.MpAppHisV;
import com.dorlaria.chat.interfaces.IMsgTypeCallBack;
import com.dorlaria.db.DAOUtils;
import com.dorlaria.utils.LogUtils;
import com.dorlaria.utils.StringUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 应用转发的内容现在也是走单文本，只是将文本转成json串 然后取值显示
 */
public class ChatAppForwardView extends ChatTextView {


    @Override
    public void onBindViewHolder(Context mContext, RecyclerView.ViewHolder holder, int position, final AbstractMsgHis msgChatBean, IMsgTypeCallBack msgTypeCallBack) {

        this.mContext = mContext;

        initBaseInfo(holder, msgChatBean, position, msgTypeCallBack);
        // Long press is attached to the content text, with module tag APPFORWARD.
        initLongClickListener(this.mContext, "APPFORWARD", VPClient.getUserId(),  holder,
                holder.itemView.findViewById(R.id.text_chat_item_content), position, msgChatBean, msgTypeCallBack);

        // Used only to map each arguments object onto ResponseArguments.
        final Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                .create();

        String packageName = "";
        String appUrl = "";
        String responseContent = "";

         final HashMap<String, String> params = new HashMap<>();

        // Each item overwrites the title, package name and URL, so the last item wins: with items
        // titled "A" then "B", "B" is shown. params collects entries across all items, and later
        // keys replace earlier ones.
        try {
            if (!StringUtils.isNullOrEmpty(msgChatBean.messageContent)) {

                JSONObject oj = new JSONObject(msgChatBean.messageContent);

                JSONArray jsonArray =oj.getJSONArray("responseContent");
                 for(int i=0;i<jsonArray.length();i++){
                        JSONObject childItem=jsonArray.getJSONObject(i);
                     if( childItem.has("title")){
                         responseContent = childItem.getString("title");
                     }else{
                         responseContent = "";
                     }
                        // A missing "arguments" key throws and is caught by the outer catch. That
                        // ends the loop but keeps the values read so far.
                        ResponseArguments responseArguments = gson.fromJson(childItem.get("arguments").toString(), ResponseArguments.class);

                     if( responseArguments!=null){
                         packageName = responseArguments.packageName;
                         appUrl  = responseArguments.appUrl;
                                 //Mp url 地址
                         params.put("appUrl",responseArguments.appUrl);

                         // Absent attributes are stored as null values, which HashMap accepts.
                         params.put("attribute1",responseArguments.attribute1);
                         params.put("attribute2",responseArguments.attribute2);
                         params.put("attribute3",responseArguments.attribute3);
                         params.put("attribute4",responseArguments.attribute4);
                         params.put("attribute5",responseArguments.attribute5);
                         params.put("attribute6",responseArguments.attribute6);
                         params.put("attribute7",responseArguments.attribute7);
                         params.put("attribute8",responseArguments.attribute8);
                         params.put("attribute9",responseArguments.attribute9);
                         params.put("attribute10",responseArguments.attribute10);

                         //将 arguments 中的全部字段一并传递
                         try{
                             // Copies every arguments key as a string, including keys not in
                             // ResponseArguments; a matching key replaces the value set above.
                             // Nested objects are stored as their JSON text.
                             JSONObject argumentsObjs =new JSONObject(childItem.get("arguments").toString());
                             Iterator<String> keys= argumentsObjs.keys();
                             while(keys.hasNext()){
                                 String key=keys.next();
                                 params.put(key,argumentsObjs.get(key).toString());
                             }
                         }catch (Exception e1){
                             e1.printStackTrace();
                         }



                     }
                 }



            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e(e.getLocalizedMessage());

        }

        ((TextView) holder.itemView.findViewById(R.id.text_chat_item_content)).setText(responseContent);



        //有包名时，点击内容跳转对应应用
        if (!StringUtils.isNullOrEmpty(packageName)) {
            // Final copy so the click listener can capture the package name.
            final String targetPackage=packageName;
            holder.itemView.findViewById(R.id.text_chat_item_content).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    launcherApp(ChatAppForwardView.this.mContext,targetPackage,params);
                }
            });
        } else {
            // Clears the listener so a recycled view does not keep an earlier item's launch
            // action.
            holder.itemView.findViewById(R.id.text_chat_item_content).setOnClickListener(null);
        }

    }

    @Override
    public boolean isSupport(AbstractMsgHis msgChatBean) {
        if (msgChatBean == null || StringUtils.isNullOrEmpty(msgChatBean.msgType)) {
            return false;
        } else {

            return msgChatBean.msgType.equals("APPFORWARD");
        }
    }


    /**
     * Shows a toast and stops when the package name is empty, or when no MpAppHisV row has that
     * PACKAGE_NAME. Otherwise it calls AppLauncher with the field mContext, not the context
     * parameter.
     */
    protected void launcherApp(Context context,String packageName,HashMap<String, String> params){
        if( StringUtils.isNullOrEmpty(packageName)){
            Toast.makeText(context,context.getString(R.string.app_launch_error_packagename),Toast.LENGTH_SHORT).show();
            return;
        }

        MpAppHisV mpAppInfoVs = DAOUtils.queryDataSimple4First(MpAppHisV.class, "PACKAGE_NAME", packageName);



        if( mpAppInfoVs==null){
            Toast.makeText(context,context.getString(R.string.app_launch_error_app),Toast.LENGTH_SHORT).show();
            return;
        }
        AppLauncher.getInstance().callApp(
                mContext,  packageName, params);

    }




    /**
     * 应用跳转参数
     */
    public class ResponseArguments {
        /**
         * Filled by Gson from matching JSON names in the arguments object; fields with no match
         * stay null.
         */
        public String packageName;
        public String appUrl;
        public String attribute1;
        public String attribute2;
        public String attribute3;
        public String attribute4;
        public String attribute5;
        public String attribute6;
        public String attribute7;
        public String attribute8;
        public String attribute9;
        public String attribute10;


    }
}
