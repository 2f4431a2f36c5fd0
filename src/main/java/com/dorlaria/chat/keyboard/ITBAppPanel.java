/*
 * Reads the toolbar apps listed in the itb_app_type XML, creates each one by reflection and sets
 * it up with its parameters, the screen's two listeners and the conversation info. It keeps each
 * app's title and icon name in lists that line up with the apps. createView then lays the apps out
 * in pages of four columns by two rows and wires each cell's tap to its app's onClick.
 * onActivityResult passes every activity result on to every app.
 */
package com.dorlaria.chat.keyboard;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.chat.bean.ChatConfigParams;
import com.dorlaria.chat.bean.ModuleTypeBean;
import com.dorlaria.chat.interfaces.IITBActionClickListener;
import com.dorlaria.chat.interfaces.IITBAddMsgListener;
import com.dorlaria.chat.keyboard.bean.ITBActivityInfo;
import com.dorlaria.chat.keyboard.interfaces.BaseInputPagePenel;
import com.dorlaria.chat.keyboard.interfaces.IITBAppDetail;
import com.dorlaria.chat.util.ITBAppTypePullUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat screen's toolbar panel: the apps of res/xml/itb_app_type.xml ({@link #CONFIG_NAME}), in pages of
 * {@link #COLUMNS} × {@link #ROWS}, each shown with its configured title and icon. Each app is built by its class
 * (a class that is not in the app is skipped, like the message modules), given its parameters, the screen's
 * listeners and the conversation; a tap runs it; the screen's activity results go to every app.
 */
public class ITBAppPanel extends BaseInputPagePenel {
    private static final String TAG = "ITBAppPanel";
    public static final String CONFIG_NAME = "itb_app_type";
    private static final int COLUMNS = 4;
    private static final int ROWS = 2;

    /**
     * These three lists run in parallel: index i of each belongs to the same app. An entry adds to
     * all three only after every setup call has succeeded, so a failing entry adds to none of
     * them.
     */
    private final List<IITBAppDetail> apps = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private final List<String> icons = new ArrayList<>();

    public ITBAppPanel(Activity activity, ITBActivityInfo info, IITBAddMsgListener sendListener,
                       IITBActionClickListener actionListener) {
        this.iITBMsgSendListener = sendListener;
        this.iITBActionClickListener = actionListener;
        for (ModuleTypeBean bean : new ITBAppTypePullUtil().getITBAppTypeDataFromXml(activity, CONFIG_NAME)) {
            try {
                // The class needs a public no-argument constructor. A missing class, a class that
                // is not an IITBAppDetail (ClassCastException), or an init that throws all end in
                // the catch below, and the entry is logged and skipped.
                IITBAppDetail app = (IITBAppDetail) Class.forName(bean.getClassName()).newInstance();
                app.init(activity, bean.getConfigParams());
                app.sendMsgListener(sendListener);
                app.setIITBActionClickListener(actionListener);
                app.setITBActivityInfo(info);
                apps.add(app);
                titles.add(param(bean.getConfigParams(), "title"));
                icons.add(param(bean.getConfigParams(), "icon"));
            } catch (Exception e) {
                Log.w(TAG, "toolbar app " + bean.getClassName() + " skipped: " + e);
            }
        }
    }

    /**
     * Returns the value of the first parameter whose name matches, or "" when there is none. A
     * missing title therefore shows as empty text, and a missing icon resolves to no drawable.
     */
    private static String param(List<ChatConfigParams> params, String name) {
        for (ChatConfigParams p : params) {
            if (name.equals(p.getName())) {
                return p.getValue();
            }
        }
        return "";
    }

    @Override
    public View createView(final Activity activity) {
        View root = super.createView(activity);
        List<View> pages = new ArrayList<>();
        LinearLayout page = null;
        LinearLayout row = null;
        for (int i = 0; i < apps.size(); i++) {
            // A new page starts every eight apps and a new row every four. For example, with 10
            // apps: page 1 holds apps 0–7 in two rows, and page 2 starts at i = 8 with one row
            // holding apps 8 and 9.
            if (i % (COLUMNS * ROWS) == 0) {
                page = new LinearLayout(activity);
                page.setOrientation(LinearLayout.VERTICAL);
                pages.add(page);
            }
            if (i % COLUMNS == 0) {
                row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                // The weight sum stays at 4 even in a short last row, so its cells keep the same
                // width as full rows instead of stretching.
                row.setWeightSum(COLUMNS);
                page.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            }
            // This is declared final so the click listener below can capture this app.
            final IITBAppDetail app = apps.get(i);
            View item = LayoutInflater.from(activity).inflate(R.layout.item_itb_app, row, false);
            ((TextView) item.findViewById(R.id.tv_itb_app_name)).setText(titles.get(i));
            // The icon is looked up by name among the app's drawables when the view is created. A
            // result of 0 means no drawable has that name, and the item layout's own image is left
            // in place.
            int icon = activity.getResources().getIdentifier(icons.get(i), "drawable", activity.getPackageName());
            if (icon != 0) {
                ((ImageView) item.findViewById(R.id.iv_itb_app_icon)).setImageResource(icon);
            }
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.onClick(activity, v);
                }
            });
            row.addView(item, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        // The finished pages go to the base panel, and the root view returned is the one the base
        // class built.
        setViewList(activity, pages);
        return root;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every app gets every result, whatever the request code, so each app has to recognise its
        // own request codes.
        for (IITBAppDetail app : apps) {
            app.onActivityResult(requestCode, resultCode, data);
        }
    }
}
