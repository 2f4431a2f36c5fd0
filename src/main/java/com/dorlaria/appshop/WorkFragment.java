/*
 * Sends request 1301 for the logged-in user each time the view is created. On reply it saves the
 * full app list to the local database, keeps only the showable apps in the apps list, sorts them
 * and refreshes the grid. On error it shows a toast. The apps list is shared between the reply
 * handler, which rebuilds it, and the adapter, which reads it by position. Each tap hands the
 * app's package name to AppLauncher.
 */
package com.dorlaria.appshop;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlaria.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpAppHisV;
import com.dorlaria.chat.util.DbOperationUtils;
import com.dorlaria.contact.fragment.BaseMainFragment;
import com.dorlaria.request.RequestErrorEvent;
import com.dorlaria.utils.ImageLoaderUtils;
import com.dorlaria.utils.SortComparator;
import com.dorlaria.utils.StringUtils;
import com.dorlaria.widget.h5.WrapContentGridLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The work tab: the apps the server gives the user (request 1301, reply "apps"), kept in the local app list
 * (MpAppHisV, which the launcher and the plugins look up), in a grid by seqNo; a tap opens the app.
 * Public numbers and apps not allowed to run (allowExecute "N") are not shown.
 */
public class WorkFragment extends BaseMainFragment {
    /**
     * Four app icons per grid row.
     */
    private static final int COLUMNS = 4;

    /**
     * Only the filtered, sorted apps the grid shows; it is cleared and refilled on every reply.
     */
    private final List<MpAppHisV> apps = new ArrayList<>();
    private AppsAdapter adapter;
    private TextView tvEmpty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_work, container, false);
        RecyclerView rvApps = (RecyclerView) view.findViewById(R.id.rv_work_apps);
        tvEmpty = (TextView) view.findViewById(R.id.tv_work_empty);
        rvApps.setLayoutManager(new WrapContentGridLayoutManager(getActivity(), COLUMNS));
        adapter = new AppsAdapter();
        rvApps.setAdapter(adapter);
        // The grid stays empty until the reply arrives.
        queryUserApps();
        return view;
    }

    @Override
    protected void registerRequestHandler() {
        // The values are the names of the public reply and error handlers below for request 1301.
        requestCompleteListener.put(1301, "queryUserAppsSuccess");
        requestErrorListener.put(1301, "queryUserAppsFail");
    }

    private void queryUserApps() {
        // getUserId gives 0 when no user is logged in, so the request then goes out with userId 0.
        VPClient.sendRequest(1301, "userId", VPClient.getUserId());
    }

    @SuppressWarnings("unchecked")
    public void queryUserAppsSuccess(HashMap<String, Object> result) {
        // The reply's "apps" value is cast without a check to a list of MpAppHisV.
        List<MpAppHisV> list = (List<MpAppHisV>) result.get("apps");
        // Cleared first, so a reply without "apps" leaves an empty grid and shows the empty text.
        apps.clear();
        if (list != null) {
            // The whole list is saved, public numbers and blocked apps included, so lookups by
            // package name still find them; the filter below only affects the grid.
            DbOperationUtils.saveListData2DataBase(list);
            for (MpAppHisV app : list) {
                // With the constants first, a null appType or allowExecute keeps the app instead
                // of throwing.
                if (!"PUBLICNO".equalsIgnoreCase(app.appType) && !"N".equalsIgnoreCase(app.allowExecute)) {
                    apps.add(app);
                }
            }
            Collections.sort(apps, new SortComparator());
        }
        adapter.notifyDataSetChanged();
        // Example: a reply whose only apps are public numbers leaves apps empty, so tv_work_empty
        // is shown.
        tvEmpty.setVisibility(apps.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public void queryUserAppsFail(RequestErrorEvent error) {
        // Shows the server's message, or the no-network text when that message is empty.
        String msg = error.errMsg;
        if (StringUtils.isNullOrEmpty(msg)) {
            msg = getString(R.string.request_nonetwork);
        }
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    private class AppsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass; child views
            // are looked up again on every bind.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_work_app, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final MpAppHisV app = apps.get(position);
            ((TextView) holder.itemView.findViewById(R.id.tv_app_name)).setText(app.appName);
            ImageLoaderUtils.loadImage(getActivity(), (ImageView) holder.itemView.findViewById(R.id.img_app_logo),
                    app.appLogo, R.drawable.default_app_logo);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty parameter map gives an H5 app no query string and a native app no
                    // extras; callApp itself toasts when the package is unknown or the app cannot
                    // start.
                    AppLauncher.getInstance().callApp(getActivity(), app.packageName, new HashMap<String, String>());
                }
            });
        }

        @Override
        public int getItemCount() {
            // Counts the filtered list, not the full reply.
            return apps.size();
        }
    }
}
