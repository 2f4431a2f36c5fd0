package com.dorlaria.chat.util;

import android.content.Context;

import com.dorlaria.chat.bean.ModuleTypeBean;

import java.util.List;

/**
 * Reads the chat toolbar's apps from the app's xml resource of the given name (res/xml/&lt;name&gt;.xml), in their
 * order:
 * <pre>
 * &lt;itbApps&gt;
 *     &lt;itbApp type="IMAGE" className="the IITBAppDetail class"&gt;
 *         &lt;param name="title" value="the name shown"/&gt;
 *         &lt;param name="icon" value="its drawable's name"/&gt;
 *     &lt;/itbApp&gt;
 * &lt;/itbApps&gt;
 * </pre>
 * Without such a resource the list is empty.
 */
public class ITBAppTypePullUtil {

    public List<ModuleTypeBean> getITBAppTypeDataFromXml(Context context, String name) {
        return ModuleTypePullUtil.readConfig(context, name, "itbApp");
    }
}
