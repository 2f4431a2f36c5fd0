/*
 * Lets the user search a paged customer list, mark one entry and submit an approval for the
 * registration passed in the launching intent. onCreate reads the "register" extra, builds the
 * first page, wires the views, loads page one through RegisterApiUtil.queryCustomerInfo, and then
 * attaches pull-to-refresh and scroll-to-bottom paging. The page and customerName fields carry the
 * current query between calls. Search and refresh reset page to begin 1 and replace the list,
 * while scrolling to the end advances begin and appends. The confirm button takes the first entry
 * flagged isChoice and sends its number and name with the register id and current user id.
 */
package com.dorlaria.sie.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.chinasie.vchatplus.project022.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.Page;
import com.dorlaria.sie.adapter.UserChoiceAdapter;
import com.dorlaria.sie.bean.AprovalBean;
import com.dorlaria.sie.bean.MpUserRegister;
import com.dorlaria.sie.utils.RegisterApiUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RegisterChoiceActivity extends BaseActivity implements TextView.OnEditorActionListener, View.OnClickListener {

    /**
     * Read from the "register" extra. approveRegister returns without a request when it is null,
     * and parses its registerId as a long.
     */
    private MpUserRegister register;

    private View searchView;
    protected SwipeRefreshLayout swipeRefreshLayout; //刷新控件
    private RecyclerView recyclerView;
    private UserChoiceAdapter noticeAdapter;
    protected EditText txtSearch;
    private Button sureBtn;
    /**
     * Backs the adapter. A first-page response replaces it with the returned list, so it holds
     * whatever "datas" contained, null included. Later pages append to it.
     */
    private List<AprovalBean> dataList = new ArrayList<>();

    /**
     * Current search text, reused by refresh and paging so they query the same name. Only the
     * search key on the keyboard changes it.
     */
    private String customerName = "";
    /**
     * Paging state shared by every load. initPage swaps in a new object, and loadMore moves its
     * begin forward.
     */
    private Page page = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_recycle_activity);
        headerToolbar.setBackgroundColor(getResources().getColor(R.color.register_title_color));
        register = (MpUserRegister)getIntent().getSerializableExtra("register");
        initPage();
        // initView must run before the first request, because a successful response builds the
        // adapter on recyclerView. loadMore also uses recyclerView.
        initView();
        getUserInfo(customerName, page);
        setSwipeRefreshLayout();
        loadMore();
    }

    /**
     * A begin of 1 is what getUserInfo treats as a new result set, so the response replaces the
     * list instead of appending to it.
     */
    private void initPage() {
        page = null;
        page = new Page();
        page.setCount(true);
        page.setBegin(1);
    }

    /**
     * The request callbacks never stop the spinner. A refresh therefore resets paging, reloads,
     * and posts refreshRunnable to clear the spinner after autoRefreshFinish milliseconds.
     */
    private void setSwipeRefreshLayout() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    initPage();
                    getUserInfo(customerName, page);
                    if (refreshHandler == null) {
                        refreshHandler = new Handler();
                    }
                    refreshHandler.postDelayed(refreshRunnable, autoRefreshFinish);
                }
            });
        }
        refreshHandler = new Handler();
    }

    /**
     * 滚动到底部加载更多
     */
    private void loadMore() {
        // The next page is requested only when scrolling stops with the last adapter position
        // visible. With 10 items, lastVisibleItem 9 gives 9 + 1 == 10, which triggers it.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            int lastVisibleItem;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem + 1 == noticeAdapter.getItemCount()) {
                    if (null == page)
                        return;
                    // When the current page equals the total page, the no-more toast and footer
                    // state follow on page 1 and on later pages alike.
                    if (page.getCurrentPage() == page.getTotalPage() && page.getCurrentPage() == 1) {
                        toast(getString(R.string.register_have_no_more));
                        noticeAdapter.changeMoreStatus(UserChoiceAdapter.NO_LOAD_MORE);
                    } else if (page.getCurrentPage() == page.getTotalPage() && page.getCurrentPage() != 1) {
                        toast(getString(R.string.register_have_no_more));
                        noticeAdapter.changeMoreStatus(UserChoiceAdapter.NO_LOAD_MORE);
                    } else {
                        noticeAdapter.changeMoreStatus(UserChoiceAdapter.LOADING_MORE);
                        // Moves the window forward by one page length. For example, begin 1 with
                        // length 20 becomes 21, and that begin above 1 makes the response append.
                        page.setBegin(page.getBegin() + page.getLength());
                        getUserInfo(customerName,page);
                    }

                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Recorded on every scroll so the idle check can compare it. The cast relies on
                // the LinearLayoutManager set in initView.
                lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
            }
        });
    }

    private void initView() {
        searchView = findViewById(R.id.rl_search);
        searchView.setVisibility(View.VISIBLE);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        txtSearch = (EditText) findViewById(R.id.txt_search);
        txtSearch.setOnEditorActionListener(this);
        sureBtn = (Button)findViewById(R.id.register_btn);
        sureBtn.setVisibility(View.VISIBLE);
        sureBtn.setOnClickListener(this);
    }

    protected Handler refreshHandler = null; //刷新handler
    protected long autoRefreshFinish = 5000L; //5秒自动刷新完毕
    /**
     * Stops the spinner only if it is still showing, so posting it after the data has already
     * arrived does nothing.
     */
    protected Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (null != swipeRefreshLayout) {
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        }
    };

    /**
     * The callback reads begin from the page object captured at call time. A reply to an older
     * request is judged by that older object, even after initPage has replaced the field.
     */
    private void getUserInfo(final String name, final Page page) {
        RegisterApiUtil.queryCustomerInfo(name, page, new RegisterApiUtil.RegisterRequestListener() {
            @Override
            public void onSuccess(HashMap<String, Object> response) {
                if(response != null) {
                    List<AprovalBean> datas = (List<AprovalBean>)response.get("datas");
                    // Appends only when this is a later page and the list, adapter and returned
                    // data all exist. Otherwise it replaces the list and builds a new adapter,
                    // which resets the scroll position.
                    if (page.getBegin() > 1 && dataList != null && noticeAdapter != null && datas != null) {
                        dataList.addAll(datas);
                        noticeAdapter.notifyDataSetChanged();
                    } else {
                        dataList = datas;
                        initAdapter(dataList);
                    }
                    // The footer is set to NO_LOAD_MORE after every success, including when a
                    // further page may exist.
                    noticeAdapter.changeMoreStatus(UserChoiceAdapter.NO_LOAD_MORE);
                }

            }

            @Override
            public void onFail(String errorMsg) {
                // The null check covers a failure that arrives before any successful load has
                // created the adapter.
                if (noticeAdapter != null) {
                    noticeAdapter.changeMoreStatus(UserChoiceAdapter.NO_LOAD_MORE);
                }
            }
        });
    }

    private void initAdapter(List<AprovalBean> dataList) {
        noticeAdapter = new UserChoiceAdapter(this, dataList);
        recyclerView.setAdapter(noticeAdapter);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the search action is handled. It hides the keyboard, stores the text and restarts
        // paging from begin 1. Returning false for other actions lets default handling continue.
        if(actionId == EditorInfo.IME_ACTION_SEARCH) {
            InputMethodManager imm = (InputMethodManager) txtSearch.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            customerName = txtSearch.getText().toString();
            initPage();
            getUserInfo(customerName, page);
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        approveRegister();
    }

    // 审批用户注册
    private void approveRegister() {
        String customerNumber = "";
        // This local shadows the search field, so approving leaves the current query untouched.
        String customerName = "";
        if (dataList != null && dataList.size() > 0) {
            for (AprovalBean auth : dataList) {
                if (auth.isChoice) {
                    customerNumber = auth.CUSTOMER_NUMBER;
                    customerName = auth.CUSTOMER_NAME;
                    break;
                }
            }
        }
        // Both the customer number and the name must be present. Otherwise the user is asked to
        // pick a customer.
        if(TextUtils.isEmpty(customerNumber) || TextUtils.isEmpty(customerName)) {
            toast("请选择审批客户！");
            return;
        }

        if(register == null) {
            return;
        }
        // registerId and customerNumber go through Long.parseLong, which throws
        // NumberFormatException on text that is not a whole number.
        RegisterApiUtil.approveRegister(Long.parseLong(register.registerId), VPClient.getUserId(), Long.parseLong(customerNumber), customerName, new RegisterApiUtil.RegisterRequestListener() {
            @Override
            public void onSuccess(HashMap<String, Object> response) {
                if(response != null) {
                    String msg = (String) response.get("errMsg");
                    String code = (String) response.get("errCode");
                    toast(msg);
                    // errMsg is shown whatever the outcome. The screen closes only when errCode
                    // equals "S", ignoring case.
                    if(code.equalsIgnoreCase("S")) {
                        finish();
                    }
                }
            }

            @Override
            public void onFail(String errorMsg) {
                toast(errorMsg);
            }
        });
    }

    /**
     * Registers no handlers. This screen's requests report back through RegisterApiUtil listeners.
     */
    @Override
	protected void registerRequestHandler() {
    }
}
