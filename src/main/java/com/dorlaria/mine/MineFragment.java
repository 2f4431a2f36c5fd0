/*
 * Builds the "mine" tab, showing the current user's name and account code, and opens a settings
 * activity when the settings row is tapped. newInstance stores the chosen activity as a class name
 * in the fragment arguments, so the choice survives the fragment being recreated from those
 * arguments. toSetting reads the name back and falls back to SettingActivity when it is absent.
 */
package com.dorlaria.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpUsers;
import com.dorlaria.contact.fragment.BaseMainFragment;

/**
 * The "mine" tab of the main screen: who is logged in, and the way to the settings. The app names its settings
 * screen (a {@link SettingActivity}) with {@link #newInstance(Class)}.
 */
public class MineFragment extends BaseMainFragment {
    /**
     * Key under which the settings activity's class name sits in the fragment arguments.
     */
    private static final String ARG_SETTING_ACTIVITY = "settingActivity";

    public static MineFragment newInstance(Class<? extends SettingActivity> settingActivity) {
        MineFragment fragment = new MineFragment();
        Bundle args = new Bundle();
        // Only the name is stored, since a Bundle holds strings rather than Class objects;
        // toSetting resolves the activity by this name.
        args.putString(ARG_SETTING_ACTIVITY, settingActivity.getName());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine, container, false);
        MpUsers user = VPClient.getInstance().getCurrentUser();
        // With no logged-in user, the name and account views keep whatever text the layout gives
        // them.
        if (user != null) {
            ((TextView) view.findViewById(R.id.txt_mine_name)).setText(user.userName);
            ((TextView) view.findViewById(R.id.txt_mine_account)).setText(user.userCode);
        }
        view.findViewById(R.id.txt_mine_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toSetting();
            }
        });
        return view;
    }

    protected void toSetting() {
        Activity activity = getActivity();
        // A fragment made with the plain constructor has no arguments, or lacks the key, so name
        // is null here.
        String name = getArguments() == null ? null : getArguments().getString(ARG_SETTING_ACTIVITY);
        Intent intent = new Intent();
        // setClassName targets a component of this app's package by class name, so a subclass
        // passed to newInstance is launched in place of the base SettingActivity.
        intent.setClassName(activity, name == null ? SettingActivity.class.getName() : name);
        startActivity(intent);
    }
}
