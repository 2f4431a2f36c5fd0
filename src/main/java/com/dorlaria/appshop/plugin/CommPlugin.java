/*
 * Cordova plugin that answers two kinds of web calls: envserver returns a configured server
 * address string, and openPage launches a native picker for groups, organization members or
 * contacts. execute stores the callback and, for pickers, starts an activity through
 * cordova.startActivityForResult with this plugin as the receiver. When the picker closes,
 * onActivityResult reads the serialized selection from the returned intent, and toGroupResults or
 * toEmpResults turns it into a JSON array sent through the stored callback. The stored callback is
 * shared state, so a newer execute call replaces the one that a pending picker will answer.
 */
package com.dorlaria.appshop.plugin;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.dorlaria.R;
import com.dorlaria.beans.gen.MpGroups;
import com.dorlaria.contact.activity.SelectContactActivity;
import com.dorlaria.contact.activity.SelectContactGroupActivity;
import com.dorlaria.contact.beans.SelectedModel;
import com.dorlaria.contact.utils.Constant;
import com.dorlaria.request.UrlConstants;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取基本地址的插件
 *
 */
public class CommPlugin extends CordovaPlugin {

    /**
     * Kept from the latest execute call so onActivityResult can reply after the picker finishes;
     * it is null until execute first runs.
     */
    protected CallbackContext callbackContext = null;
    /**
     * Request code shared by the organization and contact pickers; onActivityResult tells them
     * apart only by the contact extra, so both end in toEmpResults.
     */
    protected final int CREATE_GROUP_CODE = 292;
    public static final String PLUGIN_ACTION_ENVSERVER = "envserver";
    public static final String PLUGIN_ACTION_OPENPAGE = "openPage";

    public static final String PLUGIN_ACTION_CONTACT_PICKER = "ContactPicker";
    public static final String PLUGIN_ACTION_GROUP_PICKER = "GroupPicker";
    public static final String PLUGIN_ACTION_EMP_PICKER = "EmpPicker";


    /**
     * Request code for the group picker; it must differ from CREATE_GROUP_CODE so group results
     * reach toGroupResults.
     */
    public static final int SELECT_GROUP_INDEX = 10001;

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
        boolean isExecute = true;
        try {
            this.callbackContext = callbackContext;
            // envserver passes the whole argument array as JSON text, so getBaseUrl matches on
            // substrings of that text, not on a parsed field.
            if (action.equals(PLUGIN_ACTION_ENVSERVER)) {
                if (data != null) {
                    getBaseUrl(data.toString());
                }
            } else if (action.equals(PLUGIN_ACTION_OPENPAGE)) {
                // An empty array or an unknown pageName still returns true but starts no page and
                // sends no reply; a missing pageName throws and makes execute return false.
                if (data != null && data.length() > 0) {
                    JSONObject jObj = data.getJSONObject(0);
                    String pageName = jObj.getString("pageName");
                    if (pageName.equals(PLUGIN_ACTION_GROUP_PICKER)) {
                        toSelectGroup();
                    } else if (pageName.equals(PLUGIN_ACTION_EMP_PICKER)) {
                        toOrgSelect();
                    } else if (pageName.equals(PLUGIN_ACTION_CONTACT_PICKER)) {
                        toContactSelect();
                    }
                }
            } else {
                isExecute = false;
            }
        } catch (Exception e) {
            // Any failure while reading arguments or starting a page, such as getJSONObject on a
            // non-object entry, is reported only as a false return.
            isExecute = false;
        }
        return isExecute;
    }

    protected void getBaseUrl(String type) throws Exception {
        String resultStr = UrlConstants.MP_HOST;
        String chatHost = UrlConstants.MP_UPLOAD_URL;
        // Worked example: data ["file"] becomes the text ["file"], which holds file but not APP,
        // so MP_UPLOAD_URL is returned; ["APP","file"] returns MP_HOST because APP is tested
        // first; an empty array gives the text [] and so error.
        if (!TextUtils.isEmpty(type)) {
            if (type.contains("APP")) {
                resultStr = resultStr;
            } else if (type.contains("file")) {
                resultStr = chatHost;
            } else {
                resultStr = "error";
            }
        } else {
            resultStr = "error";
        }

        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, resultStr);
        callbackContext.sendPluginResult(pluginResult);
        callbackContext.success(resultStr);
    }

    /**
     * 选择群
     */

    protected void toSelectGroup() {
        Intent groupIntent = new Intent(cordova.getActivity(), SelectContactGroupActivity.class);
        // Passing this plugin makes Cordova route the picker's result back to onActivityResult in
        // this class.
        cordova.startActivityForResult(this, groupIntent, SELECT_GROUP_INDEX);
    }

    /**
     * 选择人
     */

    protected void toOrgSelect() {
        Intent groupIntent = new Intent(cordova.getActivity(), SelectContactActivity.class);
        // pageTitle and fragmentFullName are parallel arrays, one title per tab; here there is a
        // single organization tab, with selectParent set to false.
        groupIntent.putExtra("selectParent", false);
        groupIntent.putExtra("groupType", "ORG");
        groupIntent.putExtra("pageTitle", new String[]{cordova.getActivity().getString(R.string.organizational_structure)});
        groupIntent.putExtra("fragmentFullName", new String[]{Constant.TAG_ORG_FRAGMENT_FULL_NAME});
        cordova.startActivityForResult(this, groupIntent, CREATE_GROUP_CODE);
    }

    /**
     * 选择通讯录用户
     */

    protected void toContactSelect() {
        Intent groupIntent = new Intent(cordova.getActivity(), SelectContactActivity.class);
        groupIntent.putExtra("groupType", "PERSONAL");
        groupIntent.putExtra("pageTitle", new String[]{cordova.getActivity().getString(R.string.local_group), cordova.getActivity().getString(R.string.contact)});
        // Two tabs, local groups then contacts; the title and fragment name arrays must keep the
        // same order and length.
        groupIntent.putExtra("fragmentFullName", new String[]{Constant.TAG_LOCAL_GROUP_FRAGMENT_FULL_NAME, Constant.TAG_CONTACT_FRAGMENT_FULL_NAME});
        cordova.startActivityForResult(this, groupIntent, CREATE_GROUP_CODE);

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A result other than RESULT_OK, or a null intent, is answered with the error cancelled;
        // an OK result carrying neither the groups nor the contact extra sends nothing.
        if (resultCode == Activity.RESULT_OK&&intent!=null) {
            if (requestCode == SELECT_GROUP_INDEX && intent.hasExtra("groups")) {
                // getSerializableExtra returns the list the picker stored; the unchecked cast
                // assumes its items are MpGroups.
                List<MpGroups> mpGroupsList = (List<MpGroups>) intent.getSerializableExtra("groups");
                try {
                    toGroupResults(mpGroupsList);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure while building the JSON reply is passed to the web side as the
                    // exception text instead of leaving the call unanswered.
                    callbackContext.error(e.toString());
                }
            } else if (requestCode == CREATE_GROUP_CODE && intent != null &&
                    intent.hasExtra("contact")) {
                List<SelectedModel> selectedModels = (List<SelectedModel>) intent.getSerializableExtra("contact");
                try {
                    toEmpResults(selectedModels);
                } catch (Exception e) {
                    e.printStackTrace();
                    callbackContext.error(e.toString());
                }
            }
        } else if (callbackContext != null) {
            callbackContext.error("cancelled");
        }

    }

    /**
     * 根据选择的人员数据返回给外部
     *
     * @param selectedModels
     */
    protected void toEmpResults(List<SelectedModel> selectedModels) throws Exception {
        // A null list sends no reply, and an empty list sends an empty array; each model becomes
        // one object with primaryId, text and userId.
        if (selectedModels != null) {
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject = null;
            for (SelectedModel selectedModel : selectedModels) {
                jsonObject = new JSONObject();
                jsonObject.put("primaryId", selectedModel.getModelId());
                jsonObject.put("text", selectedModel.getName());
                jsonObject.put("userId", selectedModel.getContactId());
                jsonArray.put(jsonObject);

            }
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonArray);
            callbackContext.sendPluginResult(pluginResult);
            callbackContext.success(jsonArray);
        }
    }

    /**
     * 根据选择的群组数据返回给外部
     *
     * @param mpGroups
     */
    protected void toGroupResults(List<MpGroups> mpGroups) throws Exception {
        if (mpGroups != null) {
            JSONObject jsonObject;
            JSONArray jsonArray = new JSONArray();
            for (MpGroups mpGroup : mpGroups) {
                // Only non-null entries marked isCheck are returned, so from three groups with one
                // checked the reply is an array of one object.
                if (mpGroup != null && mpGroup.isCheck) {
                    jsonObject = new JSONObject();
                    jsonObject.put("primaryId", mpGroup.groupId);
                    jsonObject.put("text", mpGroup.groupName);
                    jsonArray.put(jsonObject);
                }
            }
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonArray);
            callbackContext.sendPluginResult(pluginResult);
            callbackContext.success(jsonArray);
        }
    }
}
