package com.dorlaria.mudu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.dorlaria.R;
import com.dorlaria.activity.VBrowserActivity;
import com.dorlaria.adapter.ILoadMoreEven;
import com.dorlaria.app.VPClient;
import com.dorlaria.contact.fragment.BaseFragment;
import com.dorlaria.plugin.beans.gen.android.MDLiveRooms;
import com.dorlaria.request.RequestErrorEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists live rooms. Tapping a room requests its play URL with request 1042 and opens it in
 * VBrowserActivity.
 */
public class MDLivesFragment extends BaseFragment {

	private RecyclerView recyclerViewCar;
	private SwipeRefreshLayout swipeRefreshLayout;
	private Context con;
	private MDLivesListAdapter adapter;
	private Handler refreshHandler = null;
	private Runnable refreshRunnable;
	/**
	 * Milliseconds after which a pull-to-refresh spinner is stopped even if no data has arrived.
	 */
	private long autoRefreshFinish = 3000;// 下拉刷新超时机制 3秒
	private List<MDLiveRooms> mdlivesList = new ArrayList<MDLiveRooms>();
	private String liveTitle = "";

	public static MDLivesFragment newInstance() {
		MDLivesFragment fragment = new MDLivesFragment();
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		this.con = context;
		super.onAttach(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_md_lives, container, false);
		bindViews(view);
		registerLinstener();
		bindData();
		return view;
	}

	private void bindViews(View view) {
		recyclerViewCar = (RecyclerView) view.findViewById(R.id.recycle_mudu_list);
		swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh_mudu_live);
	}

	private void registerLinstener() {
		swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_orange_dark, android.R.color.holo_green_dark, android.R.color.holo_blue_dark);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (refreshHandler == null) {
					refreshHandler = new Handler();
				}
				if (refreshRunnable == null) {
					refreshRunnable = new RefreshRunnable();
				}
				// The 3 s timer only hides the spinner. The host activity does the fetch and must
				// be an MDLivesListActivity, or the cast fails.
				refreshHandler.postDelayed(refreshRunnable, autoRefreshFinish);
				if (getActivity() != null) {
					((MDLivesListActivity) getActivity()).getMuduLives(VPClient.getUserId());
				}
			}
		});

		refreshHandler = new Handler();
	}

	class RefreshRunnable implements Runnable {
		@Override
		public void run() {
			if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
				swipeRefreshLayout.setRefreshing(false);
			}
		}
	}

	private void bindData() {
		initLivesData();
		// The first spinner has no timeout; only setLivesData stops it.
		swipeRefreshLayout.setRefreshing(true);
	}

	private void initLivesData() {
		if (mdlivesList == null) {
			mdlivesList = new ArrayList<MDLiveRooms>();
		}
		adapter = new MDLivesListAdapter(con, mdlivesList, new ILoadMoreEven.OnItemClickListener() {
			@Override
			public void onItemClick(View v, int position, Object obj) {
				MDLiveRooms liveRooms = (MDLiveRooms) obj;
				// Only one title is held for the pending request. A second tap before the reply
				// overwrites it, and both success and failure reset it to "".
				liveTitle = liveRooms.getName();
				getMuduLiveUrlById(liveRooms.getLogin(), liveRooms.getLiveId());
			}

			@Override
			public boolean onItemLongClick(View v, int position, Object obj) {
				return true;
			}
		});

		LinearLayoutManager layoutManager = new LinearLayoutManager(con);
		recyclerViewCar.setLayoutManager(layoutManager);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerViewCar.setAdapter(adapter);
		adapter.attachRecyclerView(recyclerViewCar);
		adapter.setEnableLoadMore(false);

		/** 显示未找到数据 */
		TextView noData = new TextView(con);
		noData.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		noData.setGravity(Gravity.CENTER);
		noData.setText(getString(R.string.mudu_live_list_nodata));
		adapter.setEmptyView(noData);
	}

	/**
	 * A null list counts as empty. The list is cleared and refilled in place because the adapter
	 * holds this same list object.
	 */
	public void setLivesData(List<MDLiveRooms> mdlives) {
		if (swipeRefreshLayout.isRefreshing()) {
			swipeRefreshLayout.setRefreshing(false);
		}
		mdlivesList.clear();
		if (mdlives != null) {
			mdlivesList.addAll(mdlives);
		}
		if (mdlivesList.size() > 0) {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			if (adapter != null) {
				adapter.showEmpty();
			}
		}
	}

	protected void getMuduLiveUrlById(String login, String liveId) {
		showMask();
		Object[] params = { "login", login, "liveId", liveId };
		VPClient.sendRequest(1042, params);
	}

	public void getMuduLiveUrlByIdSuccess(HashMap<String, Object> returnDataMap) {
		if (!getUserVisibleHint()) return; // the three pages all receive 1042; the shown page sent it
		hideMask();
		if (returnDataMap != null && returnDataMap.size() > 0) {
			String liveUrl = (String) returnDataMap.get("liveUrl");
			// 直播url
			Intent aintent = new Intent(con, VBrowserActivity.class);
			aintent.putExtra("url", liveUrl);
			aintent.putExtra("title", liveTitle);
			startActivity(aintent);
		} else {
			Toast.makeText(con, getString(R.string.mudu_live_list_get_list_error), Toast.LENGTH_SHORT).show();
		}
		liveTitle = "";
	}

	/**
	 * Message order: no connection gives the no-network text, a null error gives the generic text,
	 * and a blank message falls back to the list error text.
	 */
	public void getMuduLiveUrlByIdFail(RequestErrorEvent error) {
		if (!getUserVisibleHint()) return; // the three pages all receive 1042; the shown page sent it
		hideMask();
		if (error != null && error.exception instanceof NoConnectionError) {
			error.errMsg = getString(R.string.request_nonetwork);
		}
		if (error == null) {
			error = new RequestErrorEvent();
			error.errMsg = getString(R.string.request_error);
		}
		if ((error.errMsg) == null || error.errMsg.trim().length() == 0) {
			error.errMsg = getString(R.string.mudu_live_list_get_list_error);
		}
		Toast.makeText(con, error.errMsg, Toast.LENGTH_SHORT).show();
		liveTitle = "";
	}

	@Override
	protected void registerRequestHandler() {
		// The strings must stay equal to the handler method names above.
		requestCompleteListener.put(1042, "getMuduLiveUrlByIdSuccess");
		requestErrorListener.put(1042, "getMuduLiveUrlByIdFail");
	}

}
