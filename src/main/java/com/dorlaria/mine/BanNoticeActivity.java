package com.dorlaria.mine;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.manager.MsgNoticeUtil;

/**
 * 勿扰模式设置
 */
public class BanNoticeActivity extends BaseActivity {
    protected TextView tvstatus;
    protected View dividerInfo;
    protected RelativeLayout rlInfo;
    protected TextView tvInfo;
    
    /**
     * Current code; it starts as N (off) and is overwritten by initData in onCreate.
     */
    protected String status = "N";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bannotice);
        initView();
        initData();
    }

    private void initView() {
        createCenterTitle(getString(R.string.setting_msg_bannotice));
        
        dividerInfo = findViewById(R.id.divider_bannotice_info);
        rlInfo = (RelativeLayout) findViewById(R.id.reallayout_bannotice_info);
        tvInfo = (TextView) findViewById(R.id.text_bannotice_info);
        tvstatus = (TextView) findViewById(R.id.text_bannotice_status);
        
        findViewById(R.id.reallayout_bannotice_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingDialog();
            }
        });
    }

    protected void initData() {
        status = MsgNoticeUtil.getInstance().getStatusBanNotice();
        checkstatus(status);
    }
    
    /***
     * 更新显示信息
     * @param status
     */
    protected void checkstatus(String status) {
        if (TextUtils.isEmpty(status)) status = "N";
        if (status.equalsIgnoreCase("Y")) {// 打开--全天
            tvstatus.setText(getString(R.string.setting_bannotice_status_open));
            rlInfo.setVisibility(View.GONE);
            dividerInfo.setVisibility(View.GONE);
        } else if (status.equalsIgnoreCase("I")) {// 打开--时段
            tvstatus.setText(getString(R.string.setting_bannotice_status_open));
            rlInfo.setVisibility(View.VISIBLE);
            dividerInfo.setVisibility(View.VISIBLE);
            tvInfo.setText(getString(R.string.setting_bannotice_info_interval));
        } else if (status.equalsIgnoreCase("N")) {// 关闭
            tvstatus.setText(getString(R.string.setting_bannotice_status_close));
            rlInfo.setVisibility(View.GONE);
            dividerInfo.setVisibility(View.GONE);
        }
        savestatus(status);
    }

    protected void showSettingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_bannotice_info_title));
        // The position of each item in the setting_bannotice array must match the cases in
        // disposeReslut: 0 all day, 1 time period, 2 off.
        builder.setItems(getResources().getStringArray(R.array.setting_bannotice), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                disposeReslut(which);
            }
        });
        AlertDialog  dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }


    /**
     * Any other index keeps the previous status, which checkstatus then shows and saves again.
     */
    protected void disposeReslut(int which) {
        switch (which) {
            case 0://打开全天
                status = "Y";
                break;
            case 1://打开 时间段 
                status = "I";
                break;
            case 2://关闭
                status = "N";
                break;
            default:
                break;
        }
        checkstatus(status);
    }

    /**
     * Repeats the empty-to-N rule, so a direct caller cannot save an empty value.
     */
    protected void savestatus(String status) {
        if (TextUtils.isEmpty(status)) status = "N";
        MsgNoticeUtil.getInstance().changeBanNoticeStatus(status);
    }

    @Override
    protected void registerRequestHandler() {

    }
}
