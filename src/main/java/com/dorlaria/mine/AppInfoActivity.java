/*
 * Shows the configured host and upload URL from UrlConstants as lines of plain text on a screen
 * that sends no requests.
 */
package com.dorlaria.mine;

import android.os.Bundle;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.request.UrlConstants;

public class AppInfoActivity extends BaseActivity {

    TextView mInfoTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_info);
        mInfoTv = (TextView) findViewById(R.id.txt_info);
        InfoText();
    }

    public void InfoText() {
        StringBuilder builder = new StringBuilder();
        // Each entry is written as label, value and newline, so the text shows one setting per
        // line.
        builder.append("HOST:").append(UrlConstants.MP_HOST).append("\n");
        builder.append("URL:").append(UrlConstants.MP_UPLOAD_URL).append("\n");
        builder.append("ARR:");

        mInfoTv.setText(builder.toString());
    }

    @Override
    protected void registerRequestHandler() {

    }

}
