/*
 * Shows one user's profile and lets the viewer act on it. The screen first fills in from the
 * locally cached user row, then sends a detail request (code 67) and redraws from the reply,
 * including the user's positions grouped by organization. It also reads and changes friend state
 * (query 64, delete 381, add through FriendValidationActivity), edits a remark name (422), and
 * offers phone, SMS, e-mail and save-to-contacts actions behind Android runtime permission checks.
 * Server replies come back through the methods that registerRequestHandler names for each request
 * code. Those replies share mutable fields: targetUserId, isFriend, user, contact and tel.
 * onCreate's order matters because views must be bound before any data step touches them.
 */
package com.dorlaria.contact.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;
import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpContactsV;
import com.dorlaria.beans.gen.MpEmployeePositionV;
import com.dorlaria.beans.gen.MpEmployeeUserV;
import com.dorlaria.beans.gen.MpMsgHis;
import com.dorlaria.beans.gen.MpUserBaseIinfo;
import com.dorlaria.beans.gen.MpUsers;
import com.dorlaria.chat.activity.ChatImageShowActivty;
import com.dorlaria.chat.manager.VPIMClient;
import com.dorlaria.contact.event.ContactEvent;
import com.dorlaria.contact.utils.CommUtil;
import com.dorlaria.contact.utils.DialogUtil;
import com.dorlaria.contact.widget.CommonDialog;
import com.dorlaria.db.DAOUtils;
import com.dorlaria.db.DBSyncHandler;
import com.dorlaria.request.RequestErrorEvent;
import com.dorlaria.utils.ImageLoaderUtils;
import com.dorlaria.utils.NetworkUtils;
import com.dorlaria.utils.StringUtils;
import com.dorlaria.utils.VAppConfigManager;
import com.dorlaria.widget.ActionSheet;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Almost every step is a protected method, so a subclass can replace one step, such as the layout
 * or the employee rendering, while keeping the call order fixed in onCreate.
 */
public class UserDetailActivity extends BaseActivity implements View.OnClickListener, ActionSheet.ActionSheetListener {
    protected ImageView imgAvatar, sex_img;
    protected TextView tvName, tvSignture, tvOrg, tvName_, tvNickName, tvPhone, tvEmail, tvSendMsg, tvFriend, tvRemarkName;
    protected LinearLayout llKnowMore, llAddRemark, llOrgInfo, llBottomBtn;
    /**
     * A targetUserId of 0 means no target was supplied. initData then skips both the database
     * lookup and the network request. orgId is sent to the server only when it is positive.
     */
    protected long targetUserId, orgId;
    /**
     * isFriend holds the raw server flag. Only "Y", in any letter case, counts as a friend in
     * isFriendStatus; null and every other value count as not a friend. tel is filled when the
     * phone row is tapped and is reused by the copy, dial and save-contact actions.
     */
    protected String targetUserName, avatar, gender, signature, isFriend, orgName, tel;
    protected String remarkName;
    protected TextView tv_user_remark, tv_company_by;
    protected RelativeLayout rlRemarkName;
    /**
     * Set only by setRemarkName, and only when a local contact row exists for the target.
     * updateRemarkName sends nothing while this is null.
     */
    protected MpContactsV contact;
    protected String branchOffice;
    /**
     * Request codes passed to requestPermissions. onRequestPermissionsResult matches on them to
     * resume the action that needed the permission.
     */
    public final int REQUEST_PERMISSION_CONTACTS = 291;
    public final int REQUEST_PERMISSION_CALL_PHONE = 292;
    public final int REQUEST_PERMISSION_SEND_SMS = 293;

    /**
     * Tags that tell the two action sheets apart in onOtherButtonClick. They are compared
     * case-insensitively.
     */
    public final String ACTION_SHEET_TAG_USER_INFO = "userinfo";
    public final String ACTION_SHEET_TAG_TEL="tel";

    /**
     * First loaded from the local database, then replaced by the server's userInfo. The avatar
     * preview, the QR code page and sending SMS all do nothing while it is null.
     */
    protected MpUsers user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before initUI's findViewById calls. restoreInstanceState runs
        // before initIntent, so intent extras win whenever the intent carries targetUserId. initUI
        // must finish before initData, because initData writes to the bound views.
        super.onCreate(savedInstanceState);
        setContentView();
        restoreInstanceState(savedInstanceState);
        initIntent();
        initUI();
        initData();
    }

    protected void setContentView() {
        setContentView(R.layout.activity_user_detail);
    }

    /**
     * The keys must match onSaveInstanceState; the user name is stored under "name". orgName,
     * remarkName and the loaded user are not saved and are rebuilt by initData.
     */
    protected void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            targetUserId = savedInstanceState.getLong("targetUserId", 0);
            orgId = savedInstanceState.getLong("orgId", 0);
            // The user name is saved and restored under the key "name", the same key the launching
            // intent uses.
            targetUserName = savedInstanceState.getString("name");
            avatar = savedInstanceState.getString("avatar");
            gender = savedInstanceState.getString("gender");
            signature = savedInstanceState.getString("signature");
            isFriend = savedInstanceState.getString("isFriend");
            tel = savedInstanceState.getString("tel");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the fields needed to rebuild the screen are saved. The user object, contact and
        // organization name are reloaded by initData.
        if (outState != null) {
            outState.putLong("targetUserId", targetUserId);
            outState.putLong("orgId", orgId);
            outState.putString("name", targetUserName);
            outState.putString("avatar", avatar);
            outState.putString("gender", gender);
            outState.putString("signature", signature);
            outState.putString("isFriend", isFriend);
            outState.putString("tel", tel);
        }
    }

    protected void initIntent() {
        Intent intent = getIntent();
        // Values are read only when targetUserId is present. Otherwise the restored values stay.
        // tel is never read from the intent, so a restored tel survives.
        if (intent != null && intent.hasExtra("targetUserId")) {
            targetUserId = intent.getLongExtra("targetUserId", 0);
            orgId = intent.getLongExtra("orgId", 0);
            targetUserName = intent.getStringExtra("name");
            avatar = intent.getStringExtra("avatar");
            gender = intent.getStringExtra("gender");
            signature = intent.getStringExtra("signature");
            isFriend = intent.getStringExtra("isFriend");
        }
    }


    /**
     * The cached user is drawn first, then the buttons are set from the intent's isFriend flag.
     * Friend and remark lookups follow, and finally the network request whose reply replaces the
     * cached view.
     */
    protected void initData() {
//        初始化用户基础信息
        if (targetUserId > 0) {
            // Looks the user up by primary key. The result is stored in user even when it is null.
            MpUsers tempUser = DAOUtils.getEntity(MpUsers.class, targetUserId);
            user = tempUser;
            if(tempUser!=null){
                //        设置用户基础信息
                initUserBasicInfo(tempUser,false);
            }
        }
        // At this point isFriend still comes from the intent or the saved state, so the buttons
        // show a provisional state until isFriendSuccess or getUserDetailSuccess runs.
        showBottomBtn();
        if (targetUserId > 0) {
            if (isMyself()) {
                llBottomBtn.setVisibility(View.GONE);
            } else {
                setRemarkName();
                //查询用户是否为好友
                isFriend(targetUserId);
            }
            // When the network check fails, no detail request is sent and the screen keeps showing
            // only the cached data.
            if (NetworkUtils.checkNetAndTip(this, null)) {
                getUserDetail(targetUserId, orgId);
            }
        }


    }

    /**
     * Takes the first local contact row whose CONTACT_SOURCE_ID equals the target. When no row
     * exists, the labels are left unchanged and contact keeps its previous value. Any exception is
     * only printed.
     */
    protected void setRemarkName() {
        try {
            Dao<MpContactsV, Long> dao = VPClient.getDao(MpContactsV.class);
            List<MpContactsV> contacts = null;
            if (dao != null) {
                contacts = dao.queryForEq("CONTACT_SOURCE_ID", targetUserId);
                if (contacts != null && contacts.size() > 0) {
                    contact = contacts.get(0);
                    if (null != contact && !TextUtils.isEmpty(contact.remarkName)) {
                        tvRemarkName.setText(contact.remarkName);
                        // The label switches between the "edit remark" and "add remark" wording,
                        // depending on whether a remark exists.
                        tv_user_remark.setText("修改备注");
                    } else {
                        tvRemarkName.setText("");
                        tv_user_remark.setText("添加备注");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected boolean isMyself() {
        return VPClient.getUserId() == targetUserId;
    }

    /**
     * The send-message button shows for friends or for users in an organization shared with the
     * viewer. The remark entry shows only for friends. Example: isFriend is "N" and both users
     * hold orgId 12, so the message button is visible and the remark entry is hidden.
     */
    protected void showBottomBtn() {
        if (isMyself()) {
            llBottomBtn.setVisibility(View.GONE);
        } else {
            llBottomBtn.setVisibility(View.VISIBLE);
            // isSameOrg runs two database queries on every call, and this method runs after each
            // friend or detail reply.
            if (isFriendStatus()  || isSameOrg()) {
                tvSendMsg.setVisibility(View.VISIBLE);
            } else {
                tvSendMsg.setVisibility(View.GONE);
            }
            if (isFriendStatus()) {
                llAddRemark.setVisibility(View.VISIBLE);
            } else {
                llAddRemark.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the header and info rows from one user record. It also resets the organization label
     * to no_org and hides the know-more row, so initEmployeeData must run after it to restore
     * organization data. Returns at once on null.
     */
    protected void initUserBasicInfo(MpUsers info, boolean isAchieve) {
        if(info==null){
            return;
        }
//        描述信息
        if (!TextUtils.isEmpty(info.avatar)) {
            ImageLoaderUtils.loadImage(this, imgAvatar, info.avatar, R.drawable.default_avatar);
        } else {
            imgAvatar.setImageResource(R.drawable.default_avatar);
        }
        if (!TextUtils.isEmpty(info.userName)) {
            // An empty server name does not overwrite a name already known from the intent, so
            // dealSendMsg can still open a chat.
            targetUserName = info.userName;
        }
        tvName.setText(TextUtils.isEmpty(info.userName) ? "" : info.userName);
        tvSignture.setText(TextUtils.isEmpty(info.signature) ? "" : info.signature);
        // An empty gender clears the icon, "M" in any case shows the male icon, and any other
        // non-empty value shows the female icon.
        if (TextUtils.isEmpty(info.gender)) {
            tvName.setCompoundDrawables(null, null, null, null);
        } else if ("M".equalsIgnoreCase(info.gender)) {
            Drawable male = getResources().getDrawable(R.drawable.contact_man);
            // setCompoundDrawables draws with the drawable's own bounds, so the bounds must be set
            // first or the icon gets zero size and does not show.
            male.setBounds(0, 0, male.getMinimumWidth(), male.getMinimumHeight());
            tvName.setCompoundDrawables(null, null, male, null);
        } else {
            Drawable female = getResources().getDrawable(R.drawable.contact_woman);
            female.setBounds(0, 0, female.getMinimumWidth(), female.getMinimumHeight());
            tvName.setCompoundDrawables(null, null, female, null);
        }
        tvOrg.setText(R.string.no_org);
        llKnowMore.setVisibility(View.GONE);
//        信息
        tvName_.setText(TextUtils.isEmpty(info.userName) ? "" : info.userName);
        tvNickName.setText(TextUtils.isEmpty(info.nickName) ? "" : info.nickName);
        tvPhone.setText(TextUtils.isEmpty(info.telNo) ? "" : info.telNo);
        tvEmail.setText(TextUtils.isEmpty(info.email) ? "" : info.email);
    }



    protected void initUI() {
        createCenterTitle(getString(R.string.personal_info));
        imgAvatar = (ImageView) findViewById(R.id.img_avatar);
        sex_img = (ImageView) findViewById(R.id.sex_img);
        tvName = (TextView) findViewById(R.id.tv_name);
        tvSignture = (TextView) findViewById(R.id.tv_signture);
        tvOrg = (TextView) findViewById(R.id.tv_org);
        tvName_ = (TextView) findViewById(R.id.tv_name_);
        tvNickName = (TextView) findViewById(R.id.tv_nick_name);
        tvRemarkName = (TextView) findViewById(R.id.tv_remark_name);
        tvPhone = (TextView) findViewById(R.id.tv_phone);
        tvEmail = (TextView) findViewById(R.id.tv_email);

        // Gender is shown as a drawable on tvName in initUserBasicInfo, so this separate image
        // stays hidden.
        sex_img.setVisibility(View.INVISIBLE);
        rlRemarkName = (RelativeLayout) findViewById(R.id.rl_remark_name);
        llAddRemark = (LinearLayout) findViewById(R.id.ll_add_remark);
        llKnowMore = (LinearLayout) findViewById(R.id.ll_know_more);
        llKnowMore.setOnClickListener(this);
        findViewById(R.id.ll_add_remark).setOnClickListener(this);
        llBottomBtn = (LinearLayout) findViewById(R.id.ll_bottom);
        tvSendMsg = (TextView) findViewById(R.id.tv_send_msg);
        tvSendMsg.setOnClickListener(this);
        tvFriend = (TextView) findViewById(R.id.tv_friend);
        tvFriend.setOnClickListener(this);
        // Uses the targetUserId already read by initIntent. Viewing one's own profile hides the
        // remark row and the action buttons.
        if (isMyself()) {
            rlRemarkName.setVisibility(View.GONE);
            llBottomBtn.setVisibility(View.GONE);
        }
        imgAvatar.setOnClickListener(this);
        findViewById(R.id.ll_phone).setOnClickListener(this);
        findViewById(R.id.ll_email).setOnClickListener(this);
        findViewById(R.id.rl_qr_code).setOnClickListener(this);
        llOrgInfo = (LinearLayout) findViewById(R.id.ll_org_info);
        tv_user_remark = (TextView) findViewById(R.id.tv_user_remark);

        if(VAppConfigManager.getInstance().isVisieBranchOffice()){
            // This view stays null when the branch-office flag is off. initEmployeeData checks the
            // same flag before writing to it.
            tv_company_by = (TextView) findViewById(R.id.tv_company_by);
        }

    }

    /**
     * The mask is hidden by getUserDetailSuccess or getUserDetailFail. orgId is added as a
     * parameter only when it is positive.
     */
    protected void getUserDetail(long targetUserId, long orgId) {
        showMask();
        if (orgId > 0) {
            VPClient.sendRequest(67, "targetUserId", targetUserId, "userId", VPClient.getUserId(), "orgId", orgId);
        } else {
            VPClient.sendRequest(67, "targetUserId", targetUserId, "userId", VPClient.getUserId());
        }
    }

    /**
     * Reads the reply keys branchOffice, isShow, userInfo and employee. branchOffice is stored
     * before initEmployeeData runs, which writes it into tv_company_by.
     */
    public void getUserDetailSuccess(HashMap<String, Object> datas) {
        hideMask();
        if (datas != null) {
            if( datas.containsKey("branchOffice")){
                branchOffice = (String) datas.get("branchOffice");
            }

            // The QR code row is hidden only when isShow is exactly "N". A missing key or any
            // other value shows it.
            if("N".equals((String)datas.get("isShow"))){
                findViewById(R.id.rl_qr_code).setVisibility(View.GONE);
            } else{
                findViewById(R.id.rl_qr_code).setVisibility(View.VISIBLE);
            }

            //描述信息
            user = (MpUsers) datas.get("userInfo");
            if (user != null) {
                targetUserName = user.userName;
                initUserBasicInfo(user,true);
                // Only other users' records are handed to DBSyncHandler; the viewer's own record
                // is skipped.
                if(user.userId!=VPClient.getUserId()){
                    DBSyncHandler.push(8,user);
                }
            }
            //信息
            List<MpEmployeePositionV> employeeDatas = (List<MpEmployeePositionV>) datas.get("employee");
            // Must follow initUserBasicInfo, which resets the organization label and the know-more
            // row that this call fills in again.
            initEmployeeData(employeeDatas);
            if (!isMyself()) {
                showBottomBtn();
            }
        }
    }

    /**
     * The first entry decides the "current" organization, stored in the orgName field. Entries are
     * grouped by organization name. The current group's rows are inflated first, and each other
     * group follows after a gray spacer. Example: entries A/Sales, B/HR, A/Ops give main rows
     * Sales and Ops, then a spacer, then B with HR. Nothing happens for a null or empty list.
     */
    protected void initEmployeeData(List<MpEmployeePositionV> employeeDatas) {
        if (employeeDatas != null && employeeDatas.size() > 0) {
            if(VAppConfigManager.getInstance().isVisieBranchOffice()){
                tv_company_by.setText(branchOffice);
            }

            MpEmployeePositionV mainEmployee = employeeDatas.get(0);
            // When the first entry has no organization name, the field keeps its earlier value and
            // the container is not cleared.
            if (mainEmployee != null && !TextUtils.isEmpty(mainEmployee.orgName)) {
                orgName = mainEmployee.orgName;
                tvOrg.setText(orgName);
                llKnowMore.setVisibility(View.VISIBLE);
                llOrgInfo.removeAllViews();
            }
            //按公司分类
            Map<String, List<MpEmployeePositionV>> orgDatas = new HashMap<>();
            for (MpEmployeePositionV employee : employeeDatas) {
                // Entries that are null or have no organization name are dropped from every group.
                if (employee != null && !TextUtils.isEmpty(employee.orgName)) {
                    //当前公司
                    String orgName = employee.orgName;
                    if (orgDatas.containsKey(orgName)) {
                        orgDatas.get(orgName).add(employee);
                    } else {
                        List<MpEmployeePositionV> employees = new ArrayList<MpEmployeePositionV>();
                        employees.add(employee);
                        orgDatas.put(orgName, employees);
                    }
                }
            }
            // This orgName is the field, not the loop local above. With a null field no group
            // matches, because only non-empty names are used as keys.
            List<MpEmployeePositionV> currentOrgData = orgDatas.get(orgName);
            if (currentOrgData != null && currentOrgData.size() > 0) {
                llOrgInfo.setVisibility(View.VISIBLE);
                //当前公司处理
                for (MpEmployeePositionV employee : currentOrgData) {
                    if (null == employee) {
                        continue;
                    }
                    View item = LayoutInflater.from(this).inflate(R.layout.layout_user_info_main_org, null, false);
                    TextView tvDepName = (TextView) item.findViewById(R.id.tv_dep_name);
                    TextView tvPosName = (TextView) item.findViewById(R.id.tv_pos_name);
                    String depName = TextUtils.isEmpty(employee.deptName) ? getString(R.string.unknow_dep) : employee.deptName;
                    String posName = TextUtils.isEmpty(employee.positionName) ? getString(R.string.unknow_pos) : employee.positionName;
                    tvDepName.setText(depName);
                    tvPosName.setText(posName);
                    llOrgInfo.addView(item);
                }
                //其它公司处理
                orgDatas.remove(orgName);
                for (Map.Entry<String, List<MpEmployeePositionV>> entry : orgDatas.entrySet()) {
                    TextView grayLine = new TextView(this);
                    // Converts 20 dp into pixels for the current screen density; this is the
                    // spacer's height.
                    int spHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, spHeight);
                    grayLine.setLayoutParams(params);
                    grayLine.setBackgroundColor(getResources().getColor(R.color.main_bg));
                    llOrgInfo.addView(grayLine);
                    // This local orgName hides the field inside the loop.
                    String orgName = entry.getKey().toString();
                    List<MpEmployeePositionV> orgData = entry.getValue();
                    if (orgData != null && orgData.size() > 0) {
                        for (int i = 0; i < orgData.size(); i++) {
                            View item = LayoutInflater.from(this).inflate(R.layout.layout_user_info_secondary_org, null, false);
                            TextView tvOrgName = (TextView) item.findViewById(R.id.tv_org_name);
                            TextView tvDepName = (TextView) item.findViewById(R.id.tv_dep_name);
                            TextView tvPosName = (TextView) item.findViewById(R.id.tv_pos_name);
                            // The organization name shows only on the first row of each group. The
                            // rows after it list only department and position.
                            tvOrgName.setVisibility(i == 0 ? View.VISIBLE : View.GONE);
                            tvOrgName.setText(orgName);
                            MpEmployeePositionV employee = orgData.get(i);
                            String depName = TextUtils.isEmpty(employee.deptName) ? getString(R.string.unknow_dep) : employee.deptName;
                            String posName = TextUtils.isEmpty(employee.positionName) ? getString(R.string.unknow_pos) : employee.positionName;
                            tvDepName.setText(depName);
                            tvPosName.setText(posName);
                            llOrgInfo.addView(item);
                        }
                    }
                }
            }

        }
    }

    /**
     * Recomputes the buttons from whatever friend state is known, so the screen still offers
     * actions after the detail request fails.
     */
    public void getUserDetailFail(RequestErrorEvent requestErrorEvent) {
        showBottomBtn();
        hideMask();
        Toast.makeText(this, R.string.get_user_detail_fail, Toast.LENGTH_SHORT).show();
    }

    /**
     * Maps each request code to the names of its reply and error methods. The strings must match
     * the public method names exactly, so renaming a handler means changing its string here too.
     */
    @Override
    protected void registerRequestHandler() {
        requestCompleteListener.put(67, "getUserDetailSuccess");
        requestErrorListener.put(67, "getUserDetailFail");
        requestCompleteListener.put(64, "isFriendSuccess");
        requestErrorListener.put(64, "isFriendFail");
        requestCompleteListener.put(501, "addFriendSuccess");
        requestErrorListener.put(501, "addFriendFail");
        requestCompleteListener.put(381, "deleteContactSuccess");
        requestErrorListener.put(381, "deleteContactFail");
        requestCompleteListener.put(422, "updateRemarkNameSuccess");
        requestErrorListener.put(422, "updateRemarkNameFail");
    }

    public void addFriendSuccess(HashMap<String, Object> datas) {
        hideMask();
        if (datas != null) {
            // String.valueOf turns a missing value into the text "null". Only "S", in any case,
            // counts as success.
            String code = String.valueOf(datas.get("errCode"));
            if (!TextUtils.isEmpty(code) && code.equalsIgnoreCase("S")) {
                toast(getString(R.string.add_friend_success));
            } else {
                String message = String.valueOf(datas.get("errMsg"));
                // Falls back to the generic failure text when errMsg is missing and came through
                // as "null".
                message = TextUtils.isEmpty(message) || message.equals("null") ? getString(R.string.add_friend_fail) : message;
                toast(message);
            }
        }
    }

    public void addFriendFail(RequestErrorEvent errorEvent) {
        hideMask();
        toast(TextUtils.isEmpty(errorEvent.errMsg) ? getString(R.string.add_friend_fail) : errorEvent.errMsg);
    }

    /**
     * Stores result as the new isFriend flag, then sets the friend button's label. dealFriend
     * later reads that label to choose between adding and deleting.
     */
    public void isFriendSuccess(HashMap<String, Object> datas) {
        if (datas != null) {
            isFriend = String.valueOf(datas.get("result"));
            if (isFriendStatus()) {
                tvFriend.setText(R.string.delete_friend);
                llAddRemark.setVisibility(View.VISIBLE);
            } else {
                tvFriend.setText(R.string.add_friend);
                // Hides the whole remark row for non-friends. showBottomBtn below also hides the
                // add-remark entry.
                rlRemarkName.setVisibility(View.GONE);
            }
            showBottomBtn();
        }
    }

    public void isFriendFail(RequestErrorEvent errorEvent) {
        showBottomBtn();
    }

    protected void isFriend(long targetUserId) {
        VPClient.sendRequest(64, "targetUserId", targetUserId, "userId", VPClient.getUserId());
    }

    /**
     * Does nothing when there is no network or the id is not positive. The mask it shows is hidden
     * by addFriendSuccess or addFriendFail.
     */
    protected void addFriend(long targetUserId) {
        if (!NetworkUtils.checkNetAndTip(this, "")) {
            return;
        }
        if (targetUserId <= 0) {
            return;
        }
        showMask();
        VPClient.sendRequest(501, "targetUserId", targetUserId, "userId", VPClient.getUserId());
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.ll_know_more) {
            if (!TextUtils.isEmpty(orgName)) {
                DialogUtil.showOrgFullNameDialog(this, orgName);
            }

        } else if (i == R.id.ll_add_remark) {
//            添加或修改备注
            showAddRemarkNameDialog();

        } else if (i == R.id.tv_friend) {
//            是否是好友，不是好友就添加，是好友，就删除
            dealFriend();

        } else if (i == R.id.tv_send_msg) {
            dealSendMsg();

        } else if (i == R.id.ll_phone) {
//            拨打电话
            if (isMyself()) {
                return;
            }
            // The number is taken from the displayed phone text and kept in tel for the action
            // sheet and for any permission callback that runs later.
            tel = tvPhone.getText().toString().trim();
            if(TextUtils.isEmpty(tel)){
                Toast.makeText(this, R.string.no_find_phone, Toast.LENGTH_SHORT).show();
            }else if(StringUtils.isMobile(tel)){
                showPhoneActionSheet();
            }else{
                Toast.makeText(this, R.string.userdetail_tel_error, Toast.LENGTH_SHORT).show();
            }



        } else if (i == R.id.ll_email) {
//            发送邮件
            if (isMyself()) {
                return;
            }
            if(tvEmail!=null){
                String email = tvEmail.getText().toString().trim();
                // Invalid or empty addresses are ignored without any message.
                if (!TextUtils.isEmpty(email) && StringUtils.isEmail(email)) {
                    CommUtil.sendEmail(this,email);
                }
            }

        } else if (i == R.id.img_avatar) {
//            预览用户头像
            if(user!=null){
                toShowImageActivity(user.avatar);
            }

        } else if (i == R.id.rl_qr_code) {
//            跳转到二维码界面
            if(user!=null){
                // isMine is true when the loaded user is the logged-in user. Both values come from
                // the current user object.
                toActivity(QRCodeCardActivity.class, Activity.RESULT_CANCELED, "isMine", user.userId==VPClient.getUserId(), "targetUserId", user.userId);
            }

        }

    }

    /**
     * Chooses the action from the friend button's current label, not from isFriend. Any label
     * other than add_friend leads to the delete dialog, so the label must stay in step with
     * isFriend.
     */
    protected void dealFriend() {
        String status = tvFriend.getText().toString().trim();
        if (getString(R.string.add_friend).equalsIgnoreCase(status)) {
            toActivity(FriendValidationActivity.class,Activity.RESULT_CANCELED, "targetUserId", targetUserId);
        } else {
            showDeleteContactDailog(targetUserId);
        }
    }

    /**
     * Needs both an id and a name. It stores the name, and the avatar and nickname when user is
     * loaded, through the user info manager, then opens the activity registered for "SINGLE" with
     * id and name extras.
     */
    protected void dealSendMsg() {
        if (targetUserId > 0 && !TextUtils.isEmpty(targetUserName)) {
            MpUserBaseIinfo mpUserBaseIinfo = new MpUserBaseIinfo();
            mpUserBaseIinfo.userName = targetUserName;
            mpUserBaseIinfo.userId = targetUserId;
            if (user != null) {
                mpUserBaseIinfo.avatar = user.avatar;
                mpUserBaseIinfo.nickName = user.nickName;
            }
            VPClient.getInstance().getUserInfoManager().updateUserBaseInfo(mpUserBaseIinfo);
            toActivity(VPIMClient.getInstance().getChatMouduleTypeManager().getActivity("SINGLE"), Activity.RESULT_CANCELED,
                    "id", targetUserId, "name", targetUserName);
        } else {
            toast(getString(R.string.get_info_fail_no_send_msg));
        }
    }

    /**
     * The button order fixes the indexes that onOtherButtonClick checks: 0 copies, 1 dials, 2
     * saves to phone contacts.
     */
    public void showPhoneActionSheet(){
        ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle(getString(R.string.cancle))
                .setOtherButtonTitles(getString(R.string.copy),getString(R.string.dial_phone),getString(R.string.save_to_phone_contact))
                .setTag(ACTION_SHEET_TAG_TEL)
                .setCancelableOnTouchOutside(true)
                .setListener(this)
                .show();
    }

    protected boolean isFriendStatus() {
        return "Y".equalsIgnoreCase(isFriend);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_more, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides the "more" menu item on the viewer's own profile, so the SMS action sheet cannot
        // be opened there.
        if (isMyself()) {
            MenuItem item = menu.findItem(R.id.item_more);
            if (item != null) {
                item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.item_more) {
            showActionSheet();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Has a single button, send SMS, which arrives as index 0 in onOtherButtonClick.
     */
    protected void showActionSheet() {
        ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle(getString(R.string.cancle))
                .setOtherButtonTitles(getString(R.string.send_sms))
                .setTag(ACTION_SHEET_TAG_USER_INFO)
                .setCancelableOnTouchOutside(true)
                .setListener(this)
                .show();
    }


    @Override
    public boolean handlePushMsg(List<MpMsgHis> hisMsg) {
        return false;
    }

    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        if(actionSheet!=null&&ACTION_SHEET_TAG_USER_INFO.equalsIgnoreCase(actionSheet.getTag())){
            if(index==0){
                // Sending an SMS needs a loaded user with a phone number; otherwise only the "not
                // found" message is shown.
                if(user!=null&&!TextUtils.isEmpty(user.telNo)){
                    checkSendSmsPermission();
                }else{
                    toast(getString(R.string.no_find_phone));
                }
            }
        }else if(actionSheet!=null&&ACTION_SHEET_TAG_TEL.equalsIgnoreCase(actionSheet.getTag())){
            if(!TextUtils.isEmpty(tel)){
                if(index==0){
                    CommUtil.copy(this,tel);
                    Toast.makeText(this, R.string.copy_success,Toast.LENGTH_SHORT).show();

                }else if(index==1){
                    checkCallPhonePermission();
                } else if (index == 2) {
                    checkContactsPermission();
                }
            }
        }

    }




    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

    }

    /**
     * Checks the displayed number with isMobile, then sends to user.telNo. Both are filled from
     * the same user record by initUserBasicInfo. On API 23 and above a missing SEND_SMS permission
     * first opens an explanation dialog, and sending resumes in onRequestPermissionsResult.
     */
    private void checkSendSmsPermission() {
        if(!StringUtils.isMobile(tvPhone.getText().toString().trim())){
            Toast.makeText(this, R.string.userdetail_tel_error, Toast.LENGTH_SHORT).show();
            return;
        }

        // Runtime permissions exist only from API 23; on older versions the permission is granted
        // at install time, so the SMS is sent directly.
        if (Build.VERSION.SDK_INT >= 23) {
            int phoneRes = checkSelfPermission(Manifest.permission.SEND_SMS);
            final List<String> permissions = new ArrayList<String>();
            if (phoneRes != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.SEND_SMS);
            }

            if (!permissions.isEmpty()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.dialog_permission_title));
                builder.setMessage(R.string.permission_send_sms);
                // The dialog cannot be cancelled and has only a confirm button, so the system
                // permission prompt always follows it.
                builder.setCancelable(false);
                builder.setPositiveButton(VPClient.getInstance().getApplicationContext().getString(R.string.sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(permissions.toArray(new String[permissions.size()]), REQUEST_PERMISSION_SEND_SMS);
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                CommUtil.sendSms(this,user.telNo);
            }


        } else {
            CommUtil.sendSms(this,user.telNo);
        }


    }

    /**
     * Dials the number saved in tel, asking first for CALL_PHONE on API 23 and above when it is
     * not yet granted.
     */
    private void checkCallPhonePermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            int phoneRes = checkSelfPermission(Manifest.permission.CALL_PHONE);
            final List<String> permissions = new ArrayList<String>();
            if (phoneRes != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CALL_PHONE);
            }

            if (!permissions.isEmpty()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.dialog_permission_title));
                builder.setMessage(R.string.permission_call_phone);
                builder.setCancelable(false);
                builder.setPositiveButton(VPClient.getInstance().getApplicationContext().getString(R.string.sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(permissions.toArray(new String[permissions.size()]), REQUEST_PERMISSION_CALL_PHONE);
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                CommUtil.dialPhone(this,tel);
            }
        } else {
            CommUtil.dialPhone(this,tel);
        }
    }

    /**
     * Asks only for whichever of READ_CONTACTS and WRITE_CONTACTS is missing. Contact saving
     * starts right away when both are already granted.
     */
    private void checkContactsPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            int readContactsPermissionRes = checkSelfPermission(Manifest.permission.READ_CONTACTS);
            int writeContactsPermissionRes = checkSelfPermission(Manifest.permission.WRITE_CONTACTS);
            final List<String> permissions = new ArrayList<String>();
            if (readContactsPermissionRes != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_CONTACTS);
            }

            if (writeContactsPermissionRes != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_CONTACTS);
            }

            if (!permissions.isEmpty()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.dialog_permission_title));
                builder.setMessage(R.string.permission_contact);
                builder.setCancelable(false);
                builder.setPositiveButton(VPClient.getInstance().getApplicationContext().getString(R.string.sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(permissions.toArray(new String[permissions.size()]), REQUEST_PERMISSION_CONTACTS);
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                addContact();
            }
        } else {
            addContact();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean hasPermissionDismiss = false;
        switch (requestCode) {
            case REQUEST_PERMISSION_CONTACTS:
                if (null != grantResults && grantResults.length > 0) {
                    for (int grantResult : grantResults) {
                        if (grantResult == PackageManager.PERMISSION_DENIED) {
                            hasPermissionDismiss = true;
                            break;
                        }
                    }
                    // act only when every requested permission was granted
                    if (!hasPermissionDismiss) {
                        addContact();
                    }
                }
                break;
            case REQUEST_PERMISSION_CALL_PHONE:
                if (null != grantResults && grantResults.length > 0) {
                    for (int grantResult : grantResults) {
                        if (grantResult == PackageManager.PERMISSION_DENIED) {
                            hasPermissionDismiss = true;
                            break;
                        }
                    }
                    if (!hasPermissionDismiss) {
                        CommUtil.dialPhone(this,tel);
                    }
                }
                break;
            case REQUEST_PERMISSION_SEND_SMS:
                if (null != grantResults && grantResults.length > 0) {
                    for (int grantResult : grantResults) {
                        if (grantResult == PackageManager.PERMISSION_DENIED) {
                            hasPermissionDismiss = true;
                            break;
                        }
                    }
                    // user may have become null since the request was made, for example after a
                    // detail reply without userInfo.
                    if (!hasPermissionDismiss && user != null) {
                        CommUtil.sendSms(this,user.telNo);
                    }
                }
                break;
        }

    }

    /**
     * Skips saving and shows a message when CommUtil finds a phone contact with this name and
     * number; otherwise adds one.
     */
    protected void addContact() {

        if(CommUtil.isExistPhoneContacts(this,targetUserName,tel)){
            Toast.makeText(this, getString(R.string.user_exist_phone_contact,targetUserName), Toast.LENGTH_SHORT).show();
            return;
        }
        CommUtil.addContact(this,targetUserName,tel);

    }

    /**
     * Returns true on the first organization id that the viewer's employee-user rows share with
     * the target's employee-position rows. Example: viewer orgIds [5] and target orgIds [0, 5]
     * match at 5. Returns false for unknown ids, no rows, or any exception.
     */
    protected boolean isSameOrg(){
        long sId=VPClient.getUserId();
        if(sId>0&&targetUserId>0){
            try {
                Dao<MpEmployeeUserV, Long> employeeUserDao = VPClient.getDao(MpEmployeeUserV.class);
                Dao<MpEmployeePositionV,Long> employeePositionDao= VPClient.getDao(MpEmployeePositionV.class);
                if(employeePositionDao!=null&&employeePositionDao!=null){
                    List<MpEmployeeUserV> sourceEusers = employeeUserDao.queryBuilder().where().eq("USER_ID",sId).query();
                    List<MpEmployeePositionV> targetEusers = employeePositionDao.queryBuilder().where().eq("USER_ID", targetUserId).query();
                    if(sourceEusers!=null&&sourceEusers.size()>0&&targetEusers!=null&&targetEusers.size()>0){
                        for(MpEmployeeUserV eusu:sourceEusers){
                            // The viewer's organizations must have a positive id, so a target
                            // orgId of 0 can never match.
                            if(eusu!=null&&eusu.orgId>0){
                                for(MpEmployeePositionV epu:targetEusers){
                                    if(epu!=null&&epu.orgId>=0){
                                        if(eusu.orgId==epu.orgId){
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }



    /**
     * An empty URL is replaced by a drawable URI for the default avatar, and that drawable id is
     * passed as defaultImg. Otherwise defaultImg stays -1.
     */
    protected void toShowImageActivity(String url) {
        int defaultImg=-1;
        if(TextUtils.isEmpty(url)){
            url="drawable://"+R.drawable.default_avatar;
            defaultImg = R.drawable.default_avatar;
        }
        toActivity(ChatImageShowActivty.class, Activity.RESULT_CANCELED, "url", url, "showMenu", true, "defaultImg", defaultImg);
    }

    protected void showDeleteContactDailog(final long userId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.make_sure_delete);
        builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The network is checked when the user confirms, not when the dialog opens.
                if (NetworkUtils.checkNetAndTip(UserDetailActivity.this, null)) {
                    deleteContact(userId);
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog deleteAlert = builder.create();
        deleteAlert.setCanceledOnTouchOutside(true);
        deleteAlert.setCancelable(true);
        deleteAlert.show();

    }


    /**
     * Ignores ids that are not positive. The mask is cleared by deleteContactSuccess or
     * deleteContactFail.
     */
    protected void deleteContact(final long userId) {
        if (userId <= 0) return;
        showMask(getString(R.string.app_name), getString(R.string.deleting_contact));
        VPClient.sendRequest(381, "fromId", VPClient.getUserId(), "toId", userId);
    }

    /**
     * On errCode "S": deletes the contact from the IM client, removes the local contact rows for
     * the target, switches the screen to the non-friend state and posts a ContactEvent for
     * EventBus subscribers. When the DAO is null, only the IM deletion happens.
     */
    public void deleteContactSuccess(HashMap<String, Object> datas) {
        try {
            hideMask();
            if (datas != null) {
                if ("S".equalsIgnoreCase(String.valueOf(datas.get("errCode")))) {//删除联系人成功
                    VPIMClient.getInstance().deleteContact(targetUserId);
                    Dao<MpContactsV, Long> dao = VPClient.getDao(MpContactsV.class);
                    if (dao != null) {
                        DeleteBuilder<MpContactsV, Long> deleteBuilder = dao.deleteBuilder();
                        try {
                            Where where = deleteBuilder.where();
                            where.eq("CONTACT_SOURCE_ID", targetUserId);
                            deleteBuilder.delete();
                            Toast.makeText(UserDetailActivity.this, R.string.delete_contact_success, Toast.LENGTH_SHORT).show();
                            tvFriend.setText(R.string.add_friend);
                            rlRemarkName.setVisibility(View.GONE);
                            // Setting "N" makes showBottomBtn hide the remark entry. The message
                            // button stays visible only if the users share an organization.
                            isFriend = "N";
                            showBottomBtn();
                            VPIMClient.getInstance().deleteContact(targetUserId);
                            EventBus.getDefault().post(new ContactEvent(4660));
                        } catch (SQLException e) {
                            e.printStackTrace();
                            Toast.makeText(UserDetailActivity.this, R.string.delete_contact_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    String message = String.valueOf(datas.get("errMsg"));
                    if (!TextUtils.isEmpty(message) && !message.equalsIgnoreCase("null")) {
                        Toast.makeText(UserDetailActivity.this, message, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(UserDetailActivity.this, R.string.delete_contact_fail, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteContactFail(RequestErrorEvent event) {
        hideMask();
        if (!TextUtils.isEmpty(event.errMsg) && !event.errMsg.equalsIgnoreCase("null")) {
            Toast.makeText(UserDetailActivity.this, event.errMsg, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(UserDetailActivity.this, R.string.delete_contact_fail, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Limits input to 10 characters. Opens with the current remark selected at its end, or with a
     * hint when there is none. Confirming saves the text and sends it to the server.
     */
    protected void showAddRemarkNameDialog() {
        final CommonDialog dialog = new CommonDialog(this);
        String remarkName = tvRemarkName.getText().toString();
        dialog.setTitle(getString(R.string.set_remark_name));
        dialog.setEtInputMaxLen(10);
        dialog.setTvHintVisible(false);
        dialog.setEtInputVisible(true);
        if (TextUtils.isEmpty(remarkName)) {
            dialog.setEtInputHint(getString(R.string.input_remark_name));
        } else {
            EditText editText = dialog.getEtInput();
            if (null != editText) {
                editText.setText(remarkName);
                editText.setSelection(TextUtils.isEmpty(remarkName) ? 0 : remarkName.length());
            }

        }
        dialog.setOnBtnClickListener(new CommonDialog.OnBtnClickListener() {

            @Override
            public void onRightBtnClick(View view) {
                // Kept in the field because updateRemarkNameSuccess reads the name from here, not
                // from the reply.
                UserDetailActivity.this.remarkName = dialog.getEtInputText();
                updateRemarkName(UserDetailActivity.this.remarkName);
                dialog.closeDialog();
            }

            @Override
            public void onLeftBtnClick(View view) {
                dialog.closeDialog();
            }
        });
        dialog.showDialog();
    }

    /**
     * Sends nothing, and shows nothing, unless a local contact with a positive source id was
     * loaded by setRemarkName.
     */
    public void updateRemarkName(String remarkName) {
        if (null != contact && contact.contactSourceId > 0) {
            showMask(getString(R.string.set_remark_name),null);
            VPClient.sendRequest(422, "ownerUserId", VPClient.getUserId(), "contactUserId", contact.contactSourceId, "remarkName", remarkName);
        }
    }

    /**
     * Only errCode "S" counts as success. The label, the contact object and its database row then
     * take the remark name kept in the field by the dialog.
     */
    public void updateRemarkNameSuccess(HashMap<String, Object> datas) {
        hideMask();
        if (null != datas && datas.containsKey("errCode") && datas.get("errCode") != null) {
            String errCode = String.valueOf(datas.get("errCode"));
            if (!TextUtils.isEmpty(errCode) && "S".equalsIgnoreCase(errCode)) {
                toast(getString(R.string.set_remark_name_success));
                tvRemarkName.setText(TextUtils.isEmpty(remarkName) ? "" : remarkName);
                if(null!=contact){
                    contact.remarkName=remarkName;
                    // Saves the updated contact, then posts a ContactEvent so EventBus subscribers
                    // can react to the new remark.
                    DAOUtils.saveEntity(contact,8);
                    EventBus.getDefault().post(new ContactEvent(4660));
                }
                tv_user_remark.setText("修改备注");
            } else {
                toast(getString(R.string.set_remark_name_fail));
            }
        } else {
            toast(getString(R.string.set_remark_name_fail));
        }
    }

    /**
     * Only clears the mask and shows the failure message; the label and the stored contact keep
     * their old remark.
     */
    public void updateRemarkNameFail(RequestErrorEvent errorEvent) {
        hideMask();
        toast(getString(R.string.set_remark_name_fail));
    }
}
