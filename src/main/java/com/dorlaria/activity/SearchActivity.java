/*
 * Runs a local search over messages, group chats, public numbers and colleagues for the typed key,
 * and shows each category as a nested list inside one outer RecyclerView. Each edit reaches
 * afterTextChanged, which resets the shared data map and calls searchDataFromLocal; that posts
 * searchDataRunnable to the main-thread handler, which fills the map and sends SEARCH_DATA_FINISH
 * so the handler either refreshes SearchAdapter or shows the no-data text. With searchType -1 each
 * category holds a head marker, its first few results and a foot marker when more exist; tapping a
 * foot opens this screen, or the contact search screen, with searchType set to one category so the
 * full list is shown. SearchAdapter builds one inner adapter per map key, and every inner adapter
 * derives head, foot and normal rows from the activity's searchType and the row position, so the
 * lists built by the runnable and those position rules must stay in step.
 */
package com.dorlaria.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.SearchMsgBean;
import com.dorlaria.beans.gen.MpAppHisV;
import com.dorlaria.beans.gen.MpContactsV;
import com.dorlaria.beans.gen.MpGroups;
import com.dorlaria.beans.gen.MpUserBaseIinfo;
import com.dorlaria.chat.keyboard.util.ITBUtils;
import com.dorlaria.chat.manager.UserBaseInfoManager;
import com.dorlaria.chat.manager.VPIMClient;
import com.dorlaria.contact.utils.CommUtil;
import com.dorlaria.mail.widget.PxConvertUtil;
import com.dorlaria.mine.ActionConstans;
import com.dorlaria.utils.GroupInfoManager;
import com.dorlaria.utils.ImageLoaderUtils;
import com.dorlaria.utils.SearchUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The same class also serves as the detail screen: it is started again with a single searchType to
 * list every result of one category.
 */
public class SearchActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Category ids play three roles: keys of the data map, outer view types returned by
     * SearchAdapter.getItemViewType, and the searchType passed between screens. Their numeric
     * order sets the display order once sortMapByKey moves them into a TreeMap: contacts 0, group
     * chats 1, public numbers 2, messages 3.
     */
    public static final int MAIN_ITEM_VIEW_TYPE_GROUP_CHAT = 1;   // 群聊
    public static final int MAIN_ITEM_VIEW_TYPE_PUBLIC_NO = 2;    // 公众号
    public static final int MAIN_ITEM_VIEW_TYPE_MSGS = 3;         // 全部消息
    public static final int MAIN_ITEM_VIEW_TYPE_CONTACT = 0;      // 联系人

    /**
     * Row types of the inner lists. HEAD and FOOT are also stored as boxed Integer elements inside
     * each category's List<Object>, and FOOT is used as the view tag of foot rows; this is how
     * click handlers tell a foot tap (an Integer tag equal to 293) from a tap on a result bean.
     */
    public static final int ITEM_VIEW_TYPE_NOR = 292; // 普通条目
    public static final int ITEM_VIEW_TYPE_HEAD = 291; // 头
    public static final int ITEM_VIEW_TYPE_FOOT = 293; // 尾

    /**
     * Rows shown per category in overview mode. Inner adapters put the foot at position SHOW_COUNT
     * + 1, index 4, with the head at 0 and results at 1 to 3, so the runnable's limits and loop
     * bounds written as 3 and 3 + 1 must keep matching this value.
     */
    public final int SHOW_COUNT = 3; // 显示项数量

    /**
     * -1 selects overview mode across all categories; any MAIN_ITEM_VIEW_TYPE_* value selects
     * single-category detail mode. Read by the runnable and by every inner adapter's
     * getItemViewType.
     */
    public int searchType = -1;
    /**
     * Current query, set from the intent, from restored state or on each text change, and
     * forwarded in intents when a foot row opens a detail screen.
     */
    public String searchKey = "";

    /**
     * Maps a category id to its row list. A fresh map is assigned on every text change, so
     * SearchAdapter keeps the previous map until refreshData hands it the new one.
     */
    protected Map<Integer, List<Object>> data = new HashMap<>();
    protected SearchAdapter searchAdapter;
    protected RecyclerView mainRecyclerView;

    protected EditText etSearch;
    protected ImageView imgSearchClean;
    protected TextView tvNoData;

    /**
     * Message code the handler treats as the end of a search, which triggers rendering of the
     * current map.
     */
    public final int SEARCH_DATA_FINISH = 0x1234;

    /**
     * initIntent must run before initUI, because initUI writes searchKey into the EditText and
     * that starts the first search.
     */
    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        initIntent();
        setContentView();
        initUI();
    }

    /**
     * Without the extras searchType stays -1 (overview). getStringExtra returns null for a missing
     * key, so searchKey can become null here; initUI tests it with TextUtils.isEmpty, which
     * accepts null.
     */
    protected void initIntent() {
        Intent intent = getIntent();
        if (null != intent) {
            searchType = intent.getIntExtra("searchType", -1);
            searchKey = intent.getStringExtra("searchKey");
        }
    }

    /**
     * Keeps the mode and the query so both survive the activity being recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != outState) {
            outState.putInt("searchType", searchType);
            outState.putString("searchKey", searchKey);
        }
    }

    /**
     * Missing entries fall back to overview mode and an empty key. This callback arrives after
     * onCreate, so initUI has already run with the intent's values by then.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (null != savedInstanceState) {
            searchType = savedInstanceState.getInt("searchType", -1);
            searchKey = savedInstanceState.getString("searchKey", "");
        }
    }

    /**
     * Left empty: this screen registers no request handlers.
     */
    @Override
    protected void registerRequestHandler() {

    }

    /**
     * After inflating the layout, marks its root view (the first child of android.R.id.content)
     * with fitsSystemWindows on API 14 and up, so its padding is adjusted for the system bars.
     */
    protected void setContentView() {
        setContentView(R.layout.activity_search_all);
        ViewGroup content = ((ViewGroup) findViewById(android.R.id.content));
        View rootView = content.getChildAt(0);
        if (null != rootView) {
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                rootView.setFitsSystemWindows(true);
            }
        }
    }

    /**
     * Toggles the soft keyboard through CommUtil after a 200 ms delay posted on the search field's
     * message queue; does nothing while etSearch has not been set by initUI. Reached from
     * toggleSoftInput in overview mode.
     */
    protected void checkSyncOrgStateState() {
        if (null != etSearch) {
            etSearch.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CommUtil.toggleSoftInput(SearchActivity.this);
                }
            }, 200);
        }
    }

    /**
     * Wires the views, the text watcher and the outer RecyclerView, then replays searchKey into
     * the field. The replay must come last: setText fires the watcher attached above, which starts
     * the first search, and the list, the no-data text and the adapter must already exist when the
     * handler renders the result.
     */
    protected void initUI() {
        tvNoData = (TextView) findViewById(R.id.tv_no_data);
        findViewById(R.id.tv_cancle).setOnClickListener(this);
        imgSearchClean = (ImageView) findViewById(R.id.img_search_clean);
        // The clear button stays hidden until the field has text; afterTextChanged keeps its
        // visibility in step with the content.
        imgSearchClean.setVisibility(View.GONE);
        imgSearchClean.setOnClickListener(this);
        etSearch = (EditText) findViewById(R.id.edit_content);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Runs on every edit, including setText from initUI and from the clear button. Each
            // search starts from a fresh empty map, the clear button shows only for non-empty
            // text, and the key is handed to searchDataFromLocal.
            @Override
            public void afterTextChanged(Editable s) {
                String key = s.toString();
                data = new HashMap<>();
                if (TextUtils.isEmpty(key)) {
                    imgSearchClean.setVisibility(View.GONE);
                } else {
                    imgSearchClean.setVisibility(View.VISIBLE);
                }
                searchDataFromLocal(key);
            }
        });

        mainRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mainRecyclerView.setHasFixedSize(true);
        // The adapter receives the map that exists now; later searches assign new maps to data,
        // and refreshData is what passes them on.
        searchAdapter = new SearchAdapter(this, data);
        mainRecyclerView.setAdapter(searchAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mainRecyclerView.setLayoutManager(layoutManager);
        mainRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // A null or empty key (fresh launch without extras) leaves the field blank and runs no
        // search until the user types. setSelection puts the caret after the restored text.
        if (!TextUtils.isEmpty(searchKey)) {
            etSearch.setText(searchKey);
            etSearch.setSelection(searchKey.length());
        }
    }

    /**
     * Records the key and clears the results, then either schedules searchDataRunnable or, for an
     * empty key, sends SEARCH_DATA_FINISH directly so the empty map produces the no-data text.
     * removeCallbacks drops a search that is still pending, so fast typing leaves at most one
     * queued run, and that run reads the latest searchKey.
     */
    protected void searchDataFromLocal(String key) {
        searchKey = key;
        data = new HashMap<>();
        if (!TextUtils.isEmpty(searchKey)) {
            handler.removeCallbacks(searchDataRunnable);
            handler.post(searchDataRunnable);
        } else {
            handler.sendEmptyMessage(SEARCH_DATA_FINISH);
        }
    }

    /**
     * Built with the no-argument Handler constructor while the activity is being constructed, so
     * it is bound to the main looper; the search runnable and the result rendering both run on
     * that thread in posting order.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A non-empty map shows the list and passes the newest map to SearchAdapter; an empty
            // map hides the list and shows tvNoData without touching the adapter.
            if (msg.what == SEARCH_DATA_FINISH) {
                if (data.size() > 0) {
                    mainRecyclerView.setVisibility(View.VISIBLE);
                    tvNoData.setVisibility(View.GONE);
                    searchAdapter.refreshData(data);
                } else {
                    mainRecyclerView.setVisibility(View.GONE);
                    tvNoData.setVisibility(View.VISIBLE);
                }

            }

            super.handleMessage(msg);
        }

    };

    /**
     * Fills data for the current searchType and ends by sending SEARCH_DATA_FINISH whether or not
     * anything matched. A category gets a map entry only when its query returns at least one row,
     * so an absent key means no matches in that category.
     */
    public Runnable searchDataRunnable = new Runnable() {
        @Override
        public void run() {
            // Overview mode: all four categories are queried with small limits, and each list is
            // cut to its first results plus a foot marker when more exist.
            if (searchType == -1) {

                // 全部消息
                List<SearchMsgBean> msgs = SearchUtil.searchMsgs(searchKey, 7);

                // Messages are fetched with a limit of 7 and trimmed here; the loop bound 3 equals
                // SHOW_COUNT. Example: 5 hits give [HEAD, m1, m2, m3, FOOT], while 3 hits give
                // [HEAD, m1, m2, m3] with no foot.
                if (null != msgs && msgs.size() > 0) {
                    List<Object> items = new ArrayList<Object>();

                    items.add(ITEM_VIEW_TYPE_HEAD);

                    if (msgs.size() <= SHOW_COUNT) {
                        items.addAll(msgs);
                    } else {
                        for (int i = 0; i < 3; i++) {
                            items.add(msgs.get(i));
                        }

                        items.add(ITEM_VIEW_TYPE_FOOT);
                    }

                    data.put(MAIN_ITEM_VIEW_TYPE_MSGS, items);
                }

                // 群聊信息
                List<MpGroups> groups = SearchUtil.searchGroupsByToken(searchKey, 3 + 1);
                // Groups use a fetch-one-extra rule: asking for 3 + 1 rows shows whether more than
                // three exist. Example: 4 rows give [HEAD, g1, g2, g3, g4]; the last is dropped
                // and FOOT appended, leaving [HEAD, g1, g2, g3, FOOT] with the foot at index 4 =
                // SHOW_COUNT + 1. Two rows give [HEAD, g1, g2] and no foot.
                if (null != groups && groups.size() > 0) {
                    List<Object> items = new ArrayList<Object>();

                    items.add(ITEM_VIEW_TYPE_HEAD);
                    items.addAll(groups);

                    if (groups.size() >= 3 + 1) {
                        items.remove(items.size() - 1);
                        items.add(ITEM_VIEW_TYPE_FOOT);
                    }

                    data.put(MAIN_ITEM_VIEW_TYPE_GROUP_CHAT, items);
                }

                // 公众号
                List<MpAppHisV> appHis = SearchUtil.searchPublicNoByToken(searchKey, 3 + 1);
                // Public numbers use the same fetch-one-extra trimming as group chats.
                if (null != appHis && appHis.size() > 0) {
                    List<Object> items = new ArrayList<Object>();

                    items.add(ITEM_VIEW_TYPE_HEAD);
                    items.addAll(appHis);

                    if (appHis.size() >= 3 + 1) {
                        items.remove(items.size() - 1);
                        items.add(ITEM_VIEW_TYPE_FOOT);
                    }

                    data.put(MAIN_ITEM_VIEW_TYPE_PUBLIC_NO, items);
                }

                // 搜索同事
                List<MpContactsV> contects = SearchUtil.searchColleages(searchKey, 4L);
                // Colleagues use the fetch-one-extra trimming too, with the limit passed as a long
                // (4L).
                if (null != contects && contects.size() > 0) {
                    List<Object> items = new ArrayList<Object>();
                    items.add(ITEM_VIEW_TYPE_HEAD);
                    items.addAll(contects);

                    if (contects.size() >= 3 + 1) {
                        items.remove(items.size() - 1);
                        items.add(ITEM_VIEW_TYPE_FOOT);
                    }

                    data.put(MAIN_ITEM_VIEW_TYPE_CONTACT, items);
                }
                // Copies the map into a TreeMap so SearchAdapter, which walks keySet in iteration
                // order, lists categories by ascending id: contacts, groups, public numbers,
                // messages.
                if (!data.isEmpty()) {
                    data = sortMapByKey(data);
                }
            } else if (searchType == MAIN_ITEM_VIEW_TYPE_CONTACT) {
                // 联系人
                List<MpContactsV> contects = SearchUtil.searchColleages(searchKey, -1L);
                // Detail modes pass -1 as the limit instead of a small cap and add a head marker
                // but never a foot, matching the inner adapters' detail rule of HEAD at position 0
                // and NOR everywhere after. Each detail mode fills only its own key, so no sorting
                // is needed.
                if (null != contects && contects.size() > 0) {
                    List<Object> items = new ArrayList<Object>();
                    items.add(ITEM_VIEW_TYPE_HEAD);
                    items.addAll(contects);
                    data.put(MAIN_ITEM_VIEW_TYPE_CONTACT, items);
                }
            } else if (searchType == MAIN_ITEM_VIEW_TYPE_MSGS) {
                // 全部消息
                List<SearchMsgBean> msgs = SearchUtil.searchMsgs(searchKey, -1);

                // Message detail list: [HEAD, every returned message].
                if (null != msgs && msgs.size() > 0) {
                    List<Object> items = new ArrayList<Object>();
                    items.add(ITEM_VIEW_TYPE_HEAD);
                    items.addAll(msgs);
                    data.put(MAIN_ITEM_VIEW_TYPE_MSGS, items);
                }
            } else if (searchType == MAIN_ITEM_VIEW_TYPE_GROUP_CHAT) {
                // 群聊信息
                List<MpGroups> groups = SearchUtil.searchGroupsByToken(searchKey, -1);
                if (null != groups && groups.size() > 0) {
                    List<Object> items = new ArrayList<Object>();
                    items.add(ITEM_VIEW_TYPE_HEAD);
                    items.addAll(groups);
                    data.put(MAIN_ITEM_VIEW_TYPE_GROUP_CHAT, items);
                }
            } else if (searchType == MAIN_ITEM_VIEW_TYPE_PUBLIC_NO) {
                // 公众号
                List<MpAppHisV> appHis = SearchUtil.searchPublicNoByToken(searchKey, -1);
                if (null != appHis && appHis.size() > 0) {
                    List<Object> items = new ArrayList<Object>();
                    items.add(ITEM_VIEW_TYPE_HEAD);
                    items.addAll(appHis);
                    data.put(MAIN_ITEM_VIEW_TYPE_PUBLIC_NO, items);
                }
            }

            // Sent on every path through run, including a searchType that matches no branch, which
            // leaves the map empty and brings up the no-data text.
            handler.sendEmptyMessage(SEARCH_DATA_FINISH);
        }
    };

    /**
     * Null or empty input is returned as it is; otherwise the result is a TreeMap holding the same
     * list objects, ordered by MapKeyComparator. Example: keys {3, 0, 2} iterate as 0, 2, 3.
     */
    private Map<Integer, List<Object>> sortMapByKey(Map<Integer, List<Object>> map) {
        if (map == null || map.isEmpty()) {
            return map;
        }

        TreeMap<Integer, List<Object>> sortMap = new TreeMap<Integer, List<Object>>(new MapKeyComparator());
        sortMap.putAll(map);
        return sortMap;
    }

    /**
     * Ascending Integer order, the same as natural ordering; keys are never null here because they
     * come from the MAIN_ITEM_VIEW_TYPE_* constants.
     */
    class MapKeyComparator implements Comparator<Integer> {
        @Override
        public int compare(Integer a, Integer b) {
            return a.compareTo(b);
        }
    }


    /**
     * Cancel hides the keyboard first and finishes 300 ms later through a new main-thread Handler,
     * so the keyboard closes before the screen goes. Clear empties the field, which runs the
     * watcher with an empty key (a fresh map plus a queued SEARCH_DATA_FINISH); data.clear() and
     * refreshData then empty the visible list at once, before that queued message hides it and
     * shows the no-data text.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_cancle) {
            ITBUtils.closeSoftKeyboard(this);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 300);
        } else if (v.getId() == R.id.img_search_clean) {
            etSearch.setText("");
            imgSearchClean.setVisibility(View.GONE);
            if (null != data) {
                data.clear();
            }
            searchAdapter.refreshData(data);
        }
    }

    /**
     * Copies the contact's avatar, source id and name into a MpUserBaseIinfo and passes it to the
     * user info manager, obtained the same way MsgsAdapter obtains the manager it reads names and
     * avatars from. dealColleagueItemClick calls it before opening a single chat.
     */
    protected void updateUserBaseInfo(MpContactsV contactV) {
        MpUserBaseIinfo userInfo = new MpUserBaseIinfo();
        userInfo.avatar = contactV.contactAvatar;
        userInfo.userId = contactV.contactSourceId;
        userInfo.userName = contactV.contactName;
        UserBaseInfoManager userInfoManager = VPClient.getInstance().getUserInfoManager();
        userInfoManager.updateUserBaseInfo(userInfo);
    }

    /**
     * Gives the search field focus and, in overview mode, also schedules the delayed keyboard
     * toggle through checkSyncOrgStateState.
     */
    private void toggleSoftInput() {
        if (null != etSearch) {
            etSearch.setFocusable(true);
            etSearch.setFocusableInTouchMode(true);
            etSearch.requestFocus();
        }
        if (searchType == -1) {
            checkSyncOrgStateState();
        }
    }

    /**
     * Outer adapter: one row per map key, each row holding a nested RecyclerView for that
     * category. A row's view type is the category id itself, and binding creates that category's
     * inner adapter on first use and only refreshes it afterwards.
     */
    class SearchAdapter extends RecyclerView.Adapter<SearchViewHolder> {

        private Context mContext;
        private Map<Integer, List<Object>> data;
        private LayoutInflater inflater;

        /**
         * One inner adapter per category, created on the first bind that has data for it and then
         * reused; later searches reach it through refreshData, so it stays on the nested
         * RecyclerView it was first attached to.
         */
        private ContactAdapter contactAdapter;
        private MsgsAdapter msgsAdapter;
        private GroupsAdapter groupsAdapter;
        private PublicNoAdapter publicNoAdapter;

        public SearchAdapter(Context context, Map<Integer, List<Object>> data) {
            this.mContext = context;
            this.data = data;
            this.inflater = LayoutInflater.from(mContext);
        }

        /**
         * Looks up the row's category through getItemViewType, takes its list from the map and, if
         * the list is non-empty, either builds the inner adapter (wiring its clicks to the
         * matching deal method and configuring the nested RecyclerView) or hands it the new list.
         * A missing or empty list binds nothing.
         */
        @Override
        public void onBindViewHolder(SearchViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            if (viewType == MAIN_ITEM_VIEW_TYPE_CONTACT) {
                List<Object> contectsData = data.get(viewType);
                if (null != contectsData && contectsData.size() > 0) {
                    if (null == contactAdapter) {
                        contactAdapter = new ContactAdapter(mContext, contectsData);
                        contactAdapter.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // 0 is MAIN_ITEM_VIEW_TYPE_CONTACT; it becomes the searchType of
                                // the contact search screen when the foot is tapped.
                                dealColleagueItemClick(view, 0);
                            }
                        });
                        holder.contactRecyclerView.setAdapter(contactAdapter);
                        holder.contactRecyclerView.setHasFixedSize(true);
                        holder.contactRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
                        holder.contactRecyclerView.setItemAnimator(new DefaultItemAnimator());
                    } else {
                        contactAdapter.refreshData(contectsData);
                    }
                }
            } else if (viewType == MAIN_ITEM_VIEW_TYPE_MSGS) {
                List<Object> collectData = data.get(viewType);
                if (null != collectData && collectData.size() > 0) {
                    if (null == msgsAdapter) {
                        msgsAdapter = new MsgsAdapter(mContext, collectData);
                        msgsAdapter.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dealMsgItemClick(view);
                            }
                        });
                        holder.msgRecyclerView.setAdapter(msgsAdapter);
                        holder.msgRecyclerView.setHasFixedSize(true);
                        holder.msgRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
                        holder.msgRecyclerView.setItemAnimator(new DefaultItemAnimator());
                    } else {
                        msgsAdapter.refreshData(collectData);
                    }
                }
            } else if (viewType == MAIN_ITEM_VIEW_TYPE_GROUP_CHAT) {
                List<Object> groupsData = data.get(viewType);
                if (null != groupsData && groupsData.size() > 0) {
                    if (null == groupsAdapter) {
                        groupsAdapter = new GroupsAdapter(mContext, groupsData);
                        groupsAdapter.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dealGroupsItemClick(view);
                            }
                        });
                        holder.groupsRecyclerView.setAdapter(groupsAdapter);
                        holder.groupsRecyclerView.setHasFixedSize(true);
                        holder.groupsRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
                        holder.groupsRecyclerView.setItemAnimator(new DefaultItemAnimator());
                    } else {
                        groupsAdapter.refreshData(groupsData);
                    }
                }
            } else if (viewType == MAIN_ITEM_VIEW_TYPE_PUBLIC_NO) {
                List<Object> publicNoData = data.get(viewType);
                if (null != publicNoData && publicNoData.size() > 0) {
                    if (null == publicNoAdapter) {
                        publicNoAdapter = new PublicNoAdapter(mContext, publicNoData);
                        publicNoAdapter.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dealPublicNoItemClick(view);
                            }
                        });

                        holder.publicNoRecyclerView.setAdapter(publicNoAdapter);
                        holder.publicNoRecyclerView.setHasFixedSize(true);
                        holder.publicNoRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
                        holder.publicNoRecyclerView.setItemAnimator(new DefaultItemAnimator());
                    } else {
                        publicNoAdapter.refreshData(publicNoData);
                    }
                }
            }
        }

        /**
         * Routes by the tag the inner adapter set on the clicked view. An Integer tag equal to
         * ITEM_VIEW_TYPE_FOOT reopens this activity in public-number detail mode with the same
         * key; a MpAppHisV tag opens the service number screen through an implicit
         * ACTION_SERVICENO intent, provided both ids are positive and the name is non-empty. Any
         * other tag is ignored.
         */
        protected void dealPublicNoItemClick(View view) {
            if (null != view) {
                Object object = view.getTag();
                if (null != object) {
                    if (object instanceof Integer) {
                        int type = Integer.parseInt(object.toString());
                        if (type == ITEM_VIEW_TYPE_FOOT) {
                            // Reuses the launching intent, so extras already on it travel along;
                            // the putExtra calls below overwrite searchType and searchKey.
                            Intent intent = getIntent();
                            if (null == intent) {
                                intent = new Intent();
                            }

                            intent.setClass(SearchActivity.this, SearchActivity.class);
                            intent.putExtra("searchType", MAIN_ITEM_VIEW_TYPE_PUBLIC_NO);
                            intent.putExtra("searchKey", searchKey);
                            startActivity(intent);
                        }
                    } else if (object instanceof MpAppHisV) {
                        MpAppHisV appInfo = (MpAppHisV) object;
                        if (appInfo.appId > 0 && appInfo.appHisId > 0 && !TextUtils.isEmpty(appInfo.appName)) {
                            Intent intent = new Intent();
                            intent.setAction(ActionConstans.ACTION_SERVICENO);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("id", appInfo.appId);
                            intent.putExtra("appHisId", appInfo.appHisId);
                            intent.putExtra("name", appInfo.appName);
                            startActivity(intent);
                        }
                    }
                }
            }
        }

        /**
         * Same tag routing: the foot reopens this screen in group-chat detail mode, and a MpGroups
         * with a positive id and a non-empty name opens the activity class the chat module manager
         * returns for "GROUP", passing id and name through toActivity.
         */
        protected void dealGroupsItemClick(View view) {
            if (null != view) {
                Object object = view.getTag();
                if (null != object) {
                    if (object instanceof Integer) {
                        int type = Integer.parseInt(object.toString());
                        if (type == ITEM_VIEW_TYPE_FOOT) {
                            Intent intent = getIntent();
                            if (null == intent) {
                                intent = new Intent();
                            }

                            intent.setClass(SearchActivity.this, SearchActivity.class);
                            intent.putExtra("searchType", MAIN_ITEM_VIEW_TYPE_GROUP_CHAT);
                            intent.putExtra("searchKey", searchKey);
                            startActivity(intent);
                        }
                    } else if (object instanceof MpGroups) {
                        MpGroups groupInfo = (MpGroups) object;
                        if (groupInfo.groupId > 0 && !TextUtils.isEmpty(groupInfo.groupName)) {
                            Class activity = VPIMClient.getInstance().getChatMouduleTypeManager().getActivity("GROUP");
                            toActivity(activity, 0, "id", groupInfo.groupId, "name", groupInfo.groupName);
                        }
                    }
                }
            }
        }

        /**
         * A foot tap starts this screen in message detail mode through toActivity instead of
         * reusing getIntent as the other foot handlers do. A result tap opens
         * SearchMsgListActivity with the key and the whole SearchMsgBean; putSerializable accepts
         * it, so the bean is Serializable.
         */
        protected void dealMsgItemClick(View view) {
            if (null != view) {
                Object object = view.getTag();
                if (null != object) {
                    if (object instanceof Integer) {
                        int type = Integer.parseInt(object.toString());
                        if (type == ITEM_VIEW_TYPE_FOOT) {
                            toActivity(SearchActivity.class, 0, "searchType", MAIN_ITEM_VIEW_TYPE_MSGS, "searchKey", searchKey);
                        }
                    } else if (object instanceof SearchMsgBean) {
                        SearchMsgBean msgInfo = (SearchMsgBean) object;
                        Intent intent = new Intent(SearchActivity.this, SearchMsgListActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("searchKey", searchKey);
                        bundle.putSerializable("searchMsgBean", msgInfo);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            }
        }

        /**
         * type is the searchType forwarded to SearchContactActivity when the foot is tapped.
         * Tapping a contact stores its name and avatar through updateUserBaseInfo before the id
         * and name checks, then opens the single-chat activity for a positive id and a non-empty
         * name.
         */
        protected void dealColleagueItemClick(View view, int type) {
            if (null != view) {
                Object object = view.getTag();
                if (null != object) {
                    if (object instanceof Integer) {
                        int itempType = Integer.parseInt(object.toString());
                        if (itempType == ITEM_VIEW_TYPE_FOOT) {
                            Intent intent = getIntent();
                            if (null == intent) {
                                intent = new Intent();
                            }
                            intent.setClass(SearchActivity.this, SearchContactActivity.class);
                            intent.putExtra("searchType", type);
                            intent.putExtra("searchKey", searchKey);
                            startActivity(intent);
                        }
                    } else if (object instanceof MpContactsV) {
                        MpContactsV contactInfo = (MpContactsV) object;
                        updateUserBaseInfo(contactInfo);
                        if (contactInfo.contactSourceId > 0 && !TextUtils.isEmpty(contactInfo.contactName)) {
                            Class activity = VPIMClient.getInstance().getChatMouduleTypeManager().getActivity("SINGLE");

                            toActivity(activity, 0, "id", contactInfo.contactSourceId, "name",
                                    contactInfo.contactName);
                        }
                    }
                }
            }
        }

        /**
         * All four category ids share the item_search layout; any other view type gets no layout
         * here.
         */
        @Override
        public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            if (viewType == MAIN_ITEM_VIEW_TYPE_CONTACT || viewType == MAIN_ITEM_VIEW_TYPE_MSGS
                    || viewType == MAIN_ITEM_VIEW_TYPE_GROUP_CHAT
                    || viewType == MAIN_ITEM_VIEW_TYPE_PUBLIC_NO) {
                view = inflater.inflate(R.layout.item_search, null, false);
            }

            return new SearchViewHolder(view, viewType);
        }

        /**
         * One outer row per category present; a null map counts as zero rows.
         */
        @Override
        public int getItemCount() {
            return null == data ? 0 : data.size();
        }

        /**
         * Walks the key set to the position-th key and returns it, so row order follows map
         * iteration order, which is ascending after sortMapByKey. Example: keys {0, 3} make
         * position 0 type 0 (contacts) and position 1 type 3 (messages). A position past the last
         * key falls back to the base class's value.
         */
        @Override
        public int getItemViewType(int position) {
            int index = 0;
            for (Integer key : data.keySet()) {
                if (index == position) {
                    return key;
                }
                index++;
            }
            return super.getItemViewType(position);
        }

        /**
         * Swaps in the activity's newest map and redraws every outer row; the inner adapters
         * receive their lists during the rebind.
         */
        public void refreshData(Map<Integer, List<Object>> data) {
            this.data = data;
            notifyDataSetChanged();
        }
    }

    /**
     * Every outer row inflates the same layout; the constructor stores its recycler_view in the
     * field named for the row's category and leaves the others null, so binding reads only the
     * field that matches the view type.
     */
    class SearchViewHolder extends RecyclerView.ViewHolder {

        public RecyclerView contactRecyclerView;   // 联系人
        public RecyclerView msgRecyclerView; // 消息
        public RecyclerView groupsRecyclerView; // 群聊
        public RecyclerView publicNoRecyclerView;
        public RecyclerView tagRecyclerView;

        public SearchViewHolder(View itemView, int viewType) {
            super(itemView);

            if (viewType == MAIN_ITEM_VIEW_TYPE_CONTACT) {
                contactRecyclerView = (RecyclerView) itemView.findViewById(R.id.recycler_view);
            } else if (viewType == MAIN_ITEM_VIEW_TYPE_MSGS) {
                msgRecyclerView = (RecyclerView) itemView.findViewById(R.id.recycler_view);
            } else if (viewType == MAIN_ITEM_VIEW_TYPE_GROUP_CHAT) {
                groupsRecyclerView = (RecyclerView) itemView.findViewById(R.id.recycler_view);
            } else if (viewType == MAIN_ITEM_VIEW_TYPE_PUBLIC_NO) {
                publicNoRecyclerView = (RecyclerView) itemView.findViewById(R.id.recycler_view);
            }

        }
    }


    /**
     * Shared by the contact, group and public-number inner adapters. Only the views of the row's
     * own type are looked up: head rows fill tvHead, normal rows the info block, foot rows the
     * foot block.
     */
    class RearchViewHolder extends RecyclerView.ViewHolder {
        // 头
        public TextView tvHead;

        // 条目
        public LinearLayout llInfo;
        public TextView tvName;
        public ImageView imgAvatar;
        public ImageView imgPhone;


        // 脚
        public RelativeLayout rlFoot;
        public TextView tvFoot;

        public RearchViewHolder(View itemView, int viewType) {
            super(itemView);

            if (viewType == ITEM_VIEW_TYPE_HEAD) {
                tvHead = (TextView) itemView.findViewById(R.id.tv_head);
            } else if (viewType == ITEM_VIEW_TYPE_NOR) {
                llInfo = (LinearLayout) itemView.findViewById(R.id.ll_info);
                tvName = (TextView) itemView.findViewById(R.id.tv_name);
                imgAvatar = (ImageView) itemView.findViewById(R.id.img_avatar);
                imgPhone = (ImageView) itemView.findViewById(R.id.img_phone);
            } else if (viewType == ITEM_VIEW_TYPE_FOOT) {
                rlFoot = (RelativeLayout) itemView.findViewById(R.id.rl_foot);
                tvFoot = (TextView) itemView.findViewById(R.id.tv_foot);
            }

        }
    }

    /**
     * Inner list for colleagues. Positions index the category list directly, because the list
     * itself starts with the head marker and may end with the foot marker.
     */
    class ContactAdapter extends RecyclerView.Adapter<RearchViewHolder> {

        private Context mContext;
        private List<Object> data;
        private LayoutInflater inflater;

        private View.OnClickListener onClickListener;

        public ContactAdapter(Context context, List<Object> data) {
            this.mContext = context;
            this.data = data;
            this.inflater = LayoutInflater.from(mContext);
        }

        /**
         * The head gets the contact title; the foot is made visible with its text, and gets the
         * FOOT tag and listener only when a click listener exists. Normal rows show the
         * MpContactsV at the same position, falling back to an empty name and the default avatar.
         */
        @Override
        public void onBindViewHolder(RearchViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            if (viewType == ITEM_VIEW_TYPE_HEAD) {
                holder.tvHead.setText(R.string.contact_tip);
            } else if (viewType == ITEM_VIEW_TYPE_FOOT) {
                holder.rlFoot.setVisibility(View.VISIBLE);
                holder.tvFoot.setText(R.string.see_more_contact);
                if (null != onClickListener) {
                    holder.rlFoot.setTag(ITEM_VIEW_TYPE_FOOT);
                    holder.rlFoot.setOnClickListener(onClickListener);
                }
            } else if (viewType == ITEM_VIEW_TYPE_NOR) {
                Object object = data.get(position);
                if (null != object && object instanceof MpContactsV) {
                    MpContactsV contactInfo = (MpContactsV) object;
                    holder.tvName.setText(TextUtils.isEmpty(contactInfo.contactName) ? "" : contactInfo.contactName);
                    if (!TextUtils.isEmpty(contactInfo.contactAvatar)) {

                        ImageLoaderUtils.loadAvatar(mContext, holder.imgAvatar, contactInfo.contactAvatar);
                    } else {
                        holder.imgAvatar.setImageResource(R.drawable.default_avatar);
                    }
                    if (null != onClickListener) {
                        holder.llInfo.setTag(contactInfo);
                        holder.llInfo.setOnClickListener(onClickListener);
                    }
                }

            }

            // 底部增加占位视图作为底边距
            View oldMarginView = holder.itemView.findViewWithTag("searchBottomMarginView");
            // Holders are recycled, so a spacer added during an earlier bind must be removed
            // first; otherwise spacers would pile up or stay on rows that are no longer last. This
            // step and the next need the item root to be a ViewGroup.
            if (null != oldMarginView) {
                ((ViewGroup) holder.itemView).removeView(oldMarginView);
            }
            // The last row alone gets a 200-pixel spacer as bottom room. Example: with [HEAD, c1,
            // c2, c3, FOOT] the spacer goes under the foot at position 4.
            if (position == getItemCount() - 1) {
                View marginView = new View(mContext);
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200);
                marginView.setLayoutParams(layoutParams);
                marginView.setTag("searchBottomMarginView");
                ((ViewGroup) holder.itemView).addView(marginView);
            }
        }


        /**
         * Head, foot and normal rows each inflate their own layout, without a parent; other view
         * types get no layout.
         */
        @Override
        public RearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            if (viewType == ITEM_VIEW_TYPE_HEAD) {
                view = inflater.inflate(R.layout.item_search_item_head, null, false);
            } else if (viewType == ITEM_VIEW_TYPE_FOOT) {
                view = inflater.inflate(R.layout.item_search_item_foot, null, false);
            } else if (viewType == ITEM_VIEW_TYPE_NOR) {
                view = inflater.inflate(R.layout.item_search_item_content, null, false);
            }

            return new RearchViewHolder(view, viewType);
        }

        @Override
        public int getItemCount() {
            return null == data ? 0 : data.size();
        }

        /**
         * The row type comes from position and the activity's searchType, not from the stored
         * element. Overview: 0 is HEAD, SHOW_COUNT + 1 = 4 is FOOT, others NOR, matching [HEAD,
         * c1, c2, c3, FOOT]; with fewer results no position reaches 4. Contact detail: 0 is HEAD
         * and the rest NOR. Contacts reach this adapter in these two modes alone, since the
         * runnable fills the contact key in no other mode.
         */
        @Override
        public int getItemViewType(int position) {
            if (searchType == -1) {
                if (position == 0) {
                    return ITEM_VIEW_TYPE_HEAD;
                } else if (position == SHOW_COUNT + 1) {
                    return ITEM_VIEW_TYPE_FOOT;
                } else {
                    return ITEM_VIEW_TYPE_NOR;
                }
            } else if (searchType == MAIN_ITEM_VIEW_TYPE_CONTACT) {
                if (position == 0) {
                    return ITEM_VIEW_TYPE_HEAD;
                } else {
                    return ITEM_VIEW_TYPE_NOR;
                }
            }

            return super.getItemViewType(position);
        }

        /**
         * Must be set before rows are bound, because binding copies it onto the foot and info
         * views.
         */
        public void setOnClickListener(View.OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
        }

        /**
         * Replaces the list reference and redraws all rows.
         */
        public void refreshData(List<Object> data) {
            this.data = data;
            notifyDataSetChanged();
        }
    }

    /**
     * Inner list for group chats, with the same row layouts and position rules as ContactAdapter;
     * group avatars load through loadImage with default_group as the fallback.
     */
    class GroupsAdapter extends RecyclerView.Adapter<RearchViewHolder> {

        private Context mContext;
        private List<Object> data;
        private LayoutInflater inflater;

        private View.OnClickListener onClickListener;

        public GroupsAdapter(Context context, List<Object> data) {
            this.mContext = context;
            this.data = data;
            this.inflater = LayoutInflater.from(mContext);
        }

        @Override
        public void onBindViewHolder(RearchViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            if (viewType == ITEM_VIEW_TYPE_HEAD) {
                holder.tvHead.setText(R.string.group_chat);
            } else if (viewType == ITEM_VIEW_TYPE_FOOT) {
                holder.rlFoot.setVisibility(View.VISIBLE);
                holder.tvFoot.setText(R.string.see_more_group_chat);
                if (null != onClickListener) {
                    holder.rlFoot.setTag(ITEM_VIEW_TYPE_FOOT);
                    holder.rlFoot.setOnClickListener(onClickListener);
                }
            } else if (viewType == ITEM_VIEW_TYPE_NOR) {
                Object object = data.get(position);
                if (null != object && object instanceof MpGroups) {
                    MpGroups groupInfo = (MpGroups) object;
                    holder.tvName.setText(TextUtils.isEmpty(groupInfo.groupName) ? "" : groupInfo.groupName);
                    if (!TextUtils.isEmpty(groupInfo.groupAvatar)) {
                        ImageLoaderUtils.loadImage(mContext, holder.imgAvatar, groupInfo.groupAvatar, R.drawable.default_group);
                    } else {
                        holder.imgAvatar.setImageResource(R.drawable.default_group);
                    }
                    if (null != onClickListener) {
                        holder.llInfo.setTag(groupInfo);
                        holder.llInfo.setOnClickListener(onClickListener);
                    }
                }

            }

            // The last row gets fresh MarginLayoutParams with a 200-pixel bottom margin; since
            // those params are MarginLayoutParams, the check passes and the bottom margin is then
            // overwritten with 20 dp converted by PxConvertUtil, followed by a relayout request.
            // The net bottom margin is 20 dp.
            if (position == getItemCount() - 1) {
                ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                marginParams.setMargins(0, 0, 0, 200);
                holder.itemView.setLayoutParams(marginParams);

                if (holder.itemView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams()).setMargins(0, 0, 0, PxConvertUtil.dp2px(mContext, 20.0F));
                    holder.itemView.requestLayout();
                }
            }
        }

        /**
         * Same layout choice per row type as ContactAdapter.
         */
        @Override
        public RearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            if (viewType == ITEM_VIEW_TYPE_HEAD) {
                view = inflater.inflate(R.layout.item_search_item_head, null, false);
            } else if (viewType == ITEM_VIEW_TYPE_FOOT) {
                view = inflater.inflate(R.layout.item_search_item_foot, null, false);
            } else if (viewType == ITEM_VIEW_TYPE_NOR) {
                view = inflater.inflate(R.layout.item_search_item_content, null, false);
            }

            return new RearchViewHolder(view, viewType);
        }

        @Override
        public int getItemCount() {
            return null == data ? 0 : data.size();
        }

        /**
         * Same position rules as ContactAdapter, with group-chat detail mode in place of contact
         * detail.
         */
        @Override
        public int getItemViewType(int position) {
            if (searchType == -1) {
                if (position == 0) {
                    return ITEM_VIEW_TYPE_HEAD;
                } else if (position == SHOW_COUNT + 1) {
                    return ITEM_VIEW_TYPE_FOOT;
                } else {
                    return ITEM_VIEW_TYPE_NOR;
                }
            } else if (searchType == MAIN_ITEM_VIEW_TYPE_GROUP_CHAT) {
                if (position == 0) {
                    return ITEM_VIEW_TYPE_HEAD;
                } else {
                    return ITEM_VIEW_TYPE_NOR;
                }
            }
            return super.getItemViewType(position);
        }

        /**
         * Must be set before rows are bound so foot and info views receive it.
         */
        public void setOnClickListener(View.OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
        }


        public void refreshData(List<Object> data) {
            this.data = data;
            notifyDataSetChanged();
        }
    }

    /**
     * Inner list for public numbers; it shows each MpAppHisV's name and logo, uses ic_launcher
     * when no logo is set, and adds no bottom spacing after the last row.
     */
    class PublicNoAdapter extends RecyclerView.Adapter<RearchViewHolder> {

        private Context mContext;
        private List<Object> data;
        private LayoutInflater inflater;

        private View.OnClickListener onClickListener;

        public PublicNoAdapter(Context context, List<Object> data) {
            this.mContext = context;
            this.data = data;
            this.inflater = LayoutInflater.from(mContext);
        }

        @Override
        public void onBindViewHolder(RearchViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            if (viewType == ITEM_VIEW_TYPE_HEAD) {
                holder.tvHead.setText(R.string.cvte_public_no);
            } else if (viewType == ITEM_VIEW_TYPE_FOOT) {
                holder.rlFoot.setVisibility(View.VISIBLE);
                holder.tvFoot.setText(R.string.see_more_public_no);
                if (null != onClickListener) {
                    holder.rlFoot.setTag(ITEM_VIEW_TYPE_FOOT);
                    holder.rlFoot.setOnClickListener(onClickListener);
                }
            } else if (viewType == ITEM_VIEW_TYPE_NOR) {
                Object object = data.get(position);
                if (null != object && object instanceof MpAppHisV) {
                    MpAppHisV appInfo = (MpAppHisV) object;
                    holder.tvName.setText(TextUtils.isEmpty(appInfo.appName) ? "" : appInfo.appName);
                    if (!TextUtils.isEmpty(appInfo.appLogo)) {
                        ImageLoaderUtils.loadImage(mContext, holder.imgAvatar, appInfo.appLogo, R.drawable.ic_launcher);
                    } else {
                        holder.imgAvatar.setImageResource(R.drawable.ic_launcher);
                    }
                    if (null != onClickListener) {
                        holder.llInfo.setTag(appInfo);
                        holder.llInfo.setOnClickListener(onClickListener);
                    }
                }

            }
        }

        /**
         * Same layout choice per row type as the other inner adapters.
         */
        @Override
        public RearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            if (viewType == ITEM_VIEW_TYPE_HEAD) {
                view = inflater.inflate(R.layout.item_search_item_head, null, false);
            } else if (viewType == ITEM_VIEW_TYPE_FOOT) {
                view = inflater.inflate(R.layout.item_search_item_foot, null, false);
            } else if (viewType == ITEM_VIEW_TYPE_NOR) {
                view = inflater.inflate(R.layout.item_search_item_content, null, false);
            }

            return new RearchViewHolder(view, viewType);
        }

        @Override
        public int getItemCount() {
            return null == data ? 0 : data.size();
        }

        /**
         * Overview and public-number detail modes follow the same head and foot position rules as
         * the other inner adapters.
         */
        @Override
        public int getItemViewType(int position) {
            if (searchType == -1) {
                if (position == 0) {
                    return ITEM_VIEW_TYPE_HEAD;
                } else if (position == SHOW_COUNT + 1) {
                    return ITEM_VIEW_TYPE_FOOT;
                } else {
                    return ITEM_VIEW_TYPE_NOR;
                }
            } else if (searchType == MAIN_ITEM_VIEW_TYPE_PUBLIC_NO) {
                if (position == 0) {
                    return ITEM_VIEW_TYPE_HEAD;
                } else {
                    return ITEM_VIEW_TYPE_NOR;
                }
            }
            return super.getItemViewType(position);
        }

        public void setOnClickListener(View.OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
        }


        public void refreshData(List<Object> data) {
            this.data = data;
            notifyDataSetChanged();
        }
    }

    /**
     * Like RearchViewHolder, but normal rows carry tvMsgCount for the count of matching messages
     * instead of the phone icon.
     */
    class MsgsViewHolder extends RecyclerView.ViewHolder {
        // 头
        public TextView tvHead;

        // 条目
        public LinearLayout llInfo;
        public TextView tvName;
        public ImageView imgAvatar;
        public TextView tvMsgCount;     // 消息记录


        // 脚
        public RelativeLayout rlFoot;
        public TextView tvFoot;

        public MsgsViewHolder(View itemView, int viewType) {
            super(itemView);

            if (viewType == ITEM_VIEW_TYPE_HEAD) {
                tvHead = (TextView) itemView.findViewById(R.id.tv_head);
            } else if (viewType == ITEM_VIEW_TYPE_NOR) {
                llInfo = (LinearLayout) itemView.findViewById(R.id.ll_info);
                tvName = (TextView) itemView.findViewById(R.id.tv_name);
                imgAvatar = (ImageView) itemView.findViewById(R.id.img_avatar);
                tvMsgCount = (TextView) itemView.findViewById(R.id.tv_msg_count);
            } else if (viewType == ITEM_VIEW_TYPE_FOOT) {
                rlFoot = (RelativeLayout) itemView.findViewById(R.id.rl_foot);
                tvFoot = (TextView) itemView.findViewById(R.id.tv_foot);
            }

        }
    }

    /**
     * Inner list for message results. Each SearchMsgBean stands for one conversation, and the row
     * title and avatar are looked up at bind time from the user or group info managers instead of
     * being read from the bean.
     */
    class MsgsAdapter extends RecyclerView.Adapter<MsgsViewHolder> {

        private Context mContext;
        private List<Object> data;
        private LayoutInflater inflater;

        private View.OnClickListener onClickListener;
        private UserBaseInfoManager userBaseInfoManager;  // 个人用户信息管理类
        private GroupInfoManager groupInfoManager;        // 群信息管理类

        /**
         * Gets the user info manager once and creates its own GroupInfoManager; both are reused
         * for every bind.
         */
        public MsgsAdapter(Context context, List<Object> data) {
            this.mContext = context;
            this.data = data;
            this.inflater = LayoutInflater.from(mContext);
            userBaseInfoManager = VPClient.getInstance().getUserInfoManager();
            groupInfoManager = new GroupInfoManager();
        }

        @Override
        public void onBindViewHolder(MsgsViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            if (viewType == ITEM_VIEW_TYPE_HEAD) {
                holder.tvHead.setText(R.string.chat_msg);
            } else if (viewType == ITEM_VIEW_TYPE_FOOT) {
                holder.rlFoot.setVisibility(View.VISIBLE);
                holder.tvFoot.setText(R.string.see_more_chat_msgs);
                if (null != onClickListener) {
                    holder.rlFoot.setTag(ITEM_VIEW_TYPE_FOOT);
                    holder.rlFoot.setOnClickListener(onClickListener);
                }
            } else if (viewType == ITEM_VIEW_TYPE_NOR) {
                Object object = data.get(position);
                if (null != object && object instanceof SearchMsgBean) {
                    SearchMsgBean msgInfo = (SearchMsgBean) object;
                    // moduleType must be non-null, since equalsIgnoreCase is called on it. SINGLE
                    // rows show the other party: when fromId equals the current user id the
                    // recipient toId is used, otherwise the sender fromId. Module types other than
                    // SINGLE and GROUP set no name, avatar or count here.
                    if (msgInfo.moduleType.equalsIgnoreCase("SINGLE")) {
                        String name = "";
                        String avatar = "";
                        if (msgInfo.fromId != VPClient.getInstance().getUserId()) {
                            name = userBaseInfoManager.getName(msgInfo.fromId);
                            avatar = userBaseInfoManager.getAvatar(msgInfo.fromId);
                        } else {
                            name = userBaseInfoManager.getName(msgInfo.toId);
                            avatar = userBaseInfoManager.getAvatar(msgInfo.toId);
                        }
                        holder.tvName.setText(TextUtils.isEmpty(name) ? "" : name);
                        if (!TextUtils.isEmpty(avatar)) {
                            ImageLoaderUtils.loadAvatar(mContext, holder.imgAvatar, avatar);
                        } else {
                            holder.imgAvatar.setImageResource(R.drawable.default_avatar);
                        }
                        // msg_count is a format string filled with the bean's msgCount.
                        holder.tvMsgCount.setText(getString(R.string.msg_count, msgInfo.msgCount));
                    } else if (msgInfo.moduleType.equalsIgnoreCase("GROUP")) {
                        String name = "";
                        String avatar = "";
                        // Group rows look up name and avatar by groupId, using default_group when
                        // no avatar is stored.
                        name = groupInfoManager.getGroupName(msgInfo.groupId);
                        avatar = groupInfoManager.getGroupAvatar(msgInfo.groupId);
                        holder.tvName.setText(TextUtils.isEmpty(name) ? "" : name);
                        if (!TextUtils.isEmpty(avatar)) {
                            ImageLoaderUtils.loadImage(mContext, holder.imgAvatar, avatar, R.drawable.default_group);
                        } else {
                            holder.imgAvatar.setImageResource(R.drawable.default_group);
                        }
                        holder.tvMsgCount.setText(getString(R.string.msg_count, msgInfo.msgCount));
                    }
                    // The tag carries the whole bean so dealMsgItemClick can open that
                    // conversation's result list.
                    if (null != onClickListener) {
                        holder.llInfo.setTag(msgInfo);
                        holder.llInfo.setOnClickListener(onClickListener);
                    }
                }

            }
        }

        /**
         * Normal message rows use their own layout, item_search_item_msgs, which provides
         * tv_msg_count.
         */
        @Override
        public MsgsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            if (viewType == ITEM_VIEW_TYPE_HEAD) {
                view = inflater.inflate(R.layout.item_search_item_head, null, false);
            } else if (viewType == ITEM_VIEW_TYPE_FOOT) {
                view = inflater.inflate(R.layout.item_search_item_foot, null, false);
            } else if (viewType == ITEM_VIEW_TYPE_NOR) {
                view = inflater.inflate(R.layout.item_search_item_msgs, null, false);
            }

            return new MsgsViewHolder(view, viewType);
        }

        @Override
        public int getItemCount() {
            return null == data ? 0 : data.size();
        }

        /**
         * Overview messages follow the same rule: more than three hits give [HEAD, m1, m2, m3,
         * FOOT], so position 4 is the foot; message detail has a head followed by normal rows.
         */
        @Override
        public int getItemViewType(int position) {
            if (searchType == -1) {
                if (position == 0) {
                    return ITEM_VIEW_TYPE_HEAD;
                } else if (position == SHOW_COUNT + 1) {
                    return ITEM_VIEW_TYPE_FOOT;
                } else {
                    return ITEM_VIEW_TYPE_NOR;
                }
            } else if (searchType == MAIN_ITEM_VIEW_TYPE_MSGS) {
                if (position == 0) {
                    return ITEM_VIEW_TYPE_HEAD;
                } else {
                    return ITEM_VIEW_TYPE_NOR;
                }
            }

            return super.getItemViewType(position);
        }

        public void setOnClickListener(View.OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
        }


        /**
         * Replaces the list reference and redraws all rows.
         */
        public void refreshData(List<Object> data) {
            this.data = data;
            notifyDataSetChanged();
        }
    }

}
