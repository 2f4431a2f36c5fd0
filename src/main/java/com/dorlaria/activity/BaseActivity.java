package com.dorlaria.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlaria.R;
import com.dorlaria.beans.gen.MpMsgHis;
import com.dorlaria.chat.bean.LogoutEvent;
import com.dorlaria.request.RequestCompleteEvent;
import com.dorlaria.request.RequestErrorEvent;
import com.dorlaria.utils.NetworkUtils;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The app's screens: a toolbar above the content, a waiting mask, and the answers of numbered requests
 * handed to the public method that {@link #registerRequestHandler()} names for each request id:
 * {@code name(HashMap<String, Object>)} for a reply, {@code name(RequestErrorEvent)} for a failure.
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected Map<Integer, String> requestCompleteListener = new HashMap<>();
    protected Map<Integer, String> requestErrorListener = new HashMap<>();
    protected Toolbar headerToolbar;
    protected TextView txtTitle;
    private ProgressDialog mask;
    /** A screen that registers it for CONNECTIVITY_CHANGE tells the user when the network is gone. */
    protected BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!NetworkUtils.checkNet(context)) {
                toast(getString(R.string.request_nonetwork));
            }
        }
    };

    /** Fills requestCompleteListener and requestErrorListener. */
    protected abstract void registerRequestHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerRequestHandler();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void setContentView(int layoutResID) {
        View root = getLayoutInflater().inflate(R.layout.activity_base, null);
        getLayoutInflater().inflate(layoutResID, (FrameLayout) root.findViewById(R.id.base_content), true);
        super.setContentView(root);
        headerToolbar = (Toolbar) findViewById(R.id.header_toolbar);
        setSupportActionBar(headerToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        initToolbar();
        createCenterTitle();
    }

    protected void initToolbar() {
        headerToolbar.setNavigationIcon(R.drawable.ic_back_button);
        headerToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    protected void createCenterTitle() {
        createCenterTitle(getTitle());
    }

    protected void createCenterTitle(CharSequence title) {
        if (txtTitle == null) {
            txtTitle = new TextView(this);
            txtTitle.setTextColor(getResources().getColor(R.color.white));
            txtTitle.setTextSize(18);
            txtTitle.setGravity(Gravity.CENTER);
            ((LinearLayout) findViewById(R.id.toolbae_center_container)).addView(txtTitle,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        txtTitle.setText(title);
    }

    public void showMask() {
        showMask(null, getString(R.string.mask_waiting));
    }

    public void showMask(String title, String msg) {
        hideMask();
        mask = ProgressDialog.show(this, title, msg, true, false);
    }

    public void hideMask() {
        if (mask != null) {
            mask.dismiss();
            mask = null;
        }
    }

    /**
     * The resource id that the theme gives the attribute of that name (e.g. a colour), or {@code defaultValue}
     * when the theme has none.
     */
    public Object getActivityAttribute(String name, Object defaultValue) {
        int attr = getResources().getIdentifier(name, "attr", getPackageName());
        TypedValue value = new TypedValue();
        if (attr != 0 && getTheme().resolveAttribute(attr, value, true) && value.resourceId != 0) {
            return Integer.valueOf(value.resourceId);
        }
        return defaultValue;
    }

    public void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts {@code clazz} with the extras given as name/value pairs; a positive requestCode waits for its
     * result.
     */
    public void toActivity(Class clazz, int requestCode, Object... extras) {
        Intent intent = new Intent(this, clazz);
        for (int i = 0; extras != null && i + 1 < extras.length; i += 2) {
            String name = String.valueOf(extras[i]);
            Object value = extras[i + 1];
            if (value instanceof Boolean) {
                intent.putExtra(name, (Boolean) value);
            } else if (value instanceof Integer) {
                intent.putExtra(name, (Integer) value);
            } else if (value instanceof Long) {
                intent.putExtra(name, (Long) value);
            } else if (value instanceof String) {
                intent.putExtra(name, (String) value);
            } else if (value instanceof Parcelable) {
                intent.putExtra(name, (Parcelable) value);
            } else if (value instanceof Serializable) {
                intent.putExtra(name, (Serializable) value);
            }
        }
        if (requestCode > 0) {
            startActivityForResult(intent, requestCode);
        } else {
            startActivity(intent);
        }
    }

    /** As {@link #toActivity(Class, int, Object...)}, with {@code list} (the chosen members) as the extra "contact". */
    public void toActivity(Class clazz, int requestCode, List list, Object[] extras) {
        Object[] all = new Object[(extras == null ? 0 : extras.length) + 2];
        all[0] = "contact";
        all[1] = list == null ? null : new ArrayList(list);
        if (extras != null) {
            System.arraycopy(extras, 0, all, 2, extras.length);
        }
        toActivity(clazz, requestCode, all);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Object event) {
        if (event instanceof LogoutEvent) {
            onLogoutEvent((LogoutEvent) event);
        } else {
            dispatchRequestEvent(this, requestCompleteListener, requestErrorListener, event);
        }
    }

    /**
     * Hands a request's answer to the public method of {@code handler} that the maps name for its request id:
     * {@code name(HashMap)} for a reply, {@code name(RequestErrorEvent)} for a failure.
     */
    public static void dispatchRequestEvent(Object handler, Map<Integer, String> complete,
                                            Map<Integer, String> error, Object event) {
        if (event instanceof RequestCompleteEvent) {
            RequestCompleteEvent reply = (RequestCompleteEvent) event;
            invoke(handler, complete.get(reply.what), HashMap.class, reply.response);
        } else if (event instanceof RequestErrorEvent) {
            RequestErrorEvent failure = (RequestErrorEvent) event;
            invoke(handler, error.get(failure.what), RequestErrorEvent.class, failure);
        }
    }

    private static void invoke(Object handler, String methodName, Class<?> parameterType, Object argument) {
        if (methodName == null) {
            return;
        }
        try {
            Method method = handler.getClass().getMethod(methodName, parameterType);
            method.invoke(handler, argument);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new IllegalStateException(handler.getClass().getName() + "." + methodName, e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    /** The user logged out: the screen closes. */
    public void onLogoutEvent(LogoutEvent event) {
        finish();
    }

    /** A pushed message arrived while this screen shows; true when the screen took it. */
    public boolean handlePushMsg(List<MpMsgHis> pushMsgList) {
        return false;
    }
}
