/*
 * Configures the application client for this project. It sets the database version, then on init
 * points the request host and upload URLs at the project server, starts Bugly crash reporting and
 * turns on two login and contact flags. Request handlers are registered from the project's XML
 * resource class.
 */
package com.dorlaria.sie.app;

import android.content.Context;

import com.chinasie.vchatplus.project022.R;
import com.tencent.bugly.crashreport.CrashReport;
import com.dorlaria.app.VPClient;
import com.dorlaria.contact.utils.Constant;
import com.dorlaria.db.DAOHelper;
import com.dorlaria.request.RequestCenter;
import com.dorlaria.request.UrlConstants;
import com.dorlaria.sie.utils.LoginUtil;

public class SIEVPClient extends VPClient {
    public static String KEY_BUGLY = "YOUR_BUGLY_APP_ID";
    public SIEVPClient(){
        // The static database version is set in the no-arg constructor, so it is already in place
        // before init runs, whichever constructor is used.
        DAOHelper.DATABASE_VERSION = 20;
    }
    public SIEVPClient(Context context){
        this();
        // With a null context the client is built without init, so init must be called later
        // before use.
        if(context != null){
            init(context);
        }
    }

    @Override
    public void init(Context context) {
        // The URLs are assigned after super.init, so they replace any values the base init set.
        super.init(context);
        UrlConstants.MP_HOST = "http://server.example:5288/seapp/";
        UrlConstants.MP_UPLOAD_URL = "http://server.example:5288/upload";
        /** 集成Bugly日志 */
        CrashReport.initCrashReport(getApplicationContext(), KEY_BUGLY, false);
        LoginUtil.isOpenVSessionid = true;
        Constant.isShowAllOrgs = true ;
    }

    @Override
    public void initRequestHandler() {
        // If registration throws, the stack trace is printed and the client continues without
        // those handlers.
        try {
            RequestCenter.getInstance().registerReuqstHandler(getApplicationContext(),
                    R.xml.class);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
