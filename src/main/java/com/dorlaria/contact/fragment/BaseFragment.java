package com.dorlaria.contact.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A page of a screen: a waiting mask, and the answers of numbered requests handed to the public method that
 * {@link #registerRequestHandler()} names for each request id, as in {@link BaseActivity}.
 */
public abstract class BaseFragment extends Fragment {
    protected Map<Integer, String> requestCompleteListener = new HashMap<>();
    protected Map<Integer, String> requestErrorListener = new HashMap<>();
    private ProgressDialog mask;

    /** Fills requestCompleteListener and requestErrorListener. */
    protected abstract void registerRequestHandler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerRequestHandler();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        hideMask();
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Object event) {
        BaseActivity.dispatchRequestEvent(this, requestCompleteListener, requestErrorListener, event);
    }

    public void showMask() {
        showMask(null, getString(R.string.mask_waiting));
    }

    public void showMask(String title, String msg) {
        hideMask();
        mask = ProgressDialog.show(getActivity(), title, msg, true, false);
    }

    public void hideMask() {
        if (mask != null) {
            mask.dismiss();
            mask = null;
        }
    }
}
