/*
 * Shows a public number's logo and name, taken from the local app records by the app id in the
 * extra "id".
 */
package com.dorlaria.chat.activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.beans.gen.MpAppHisV;
import com.dorlaria.chat.util.DbOperationUtils;
import com.dorlaria.utils.ImageLoaderUtils;

/** A public number's information (extra "id": its app id): its logo and name, as the app holds them. */
public class ServiceNoChatInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_no_info);
        // A missing extra gives id 0. When no record is found, the layout stays as inflated, with
        // no title, name or logo.
        MpAppHisV app = DbOperationUtils.getMpAppHisV(getIntent().getLongExtra("id", 0));
        if (app != null) {
            createCenterTitle(app.appName);
            ((TextView) findViewById(R.id.tv_service_no_name)).setText(app.appName);
            ImageLoaderUtils.loadAvatar(this, (ImageView) findViewById(R.id.img_service_no_logo), app.appLogo,
                    R.drawable.default_avatar_publicno);
        }
    }

    @Override
    protected void registerRequestHandler() {
    }
}
