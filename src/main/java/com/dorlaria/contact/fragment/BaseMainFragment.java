/*
 * A bare main-tab page: it shows an empty FrameLayout and registers no request handlers.
 * ContactFragment builds on it with its own view.
 */
package com.dorlaria.contact.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** A page of the main screen's tab bar. */
public class BaseMainFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(getActivity());
    }

    @Override
    protected void registerRequestHandler() {
    }
}
