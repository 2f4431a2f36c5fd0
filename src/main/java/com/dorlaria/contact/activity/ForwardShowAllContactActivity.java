/*
 * Lets the user pick one forwarding target (a recent conversation, a contact or a group) and
 * returns it as a one-element list of SelectedModel under the "contact" result extra. With no
 * search key it lists recent conversations from ForwardUtil. A typed search first resolves an org
 * id through request 69, then combines employees from the server with locally stored groups into
 * searchData, a map from section key to rows. Tapping a section footer starts another instance of
 * this activity in a full-list mode, and that instance's result is passed straight back to the
 * caller. The three list views share one screen, and exactly one of them, or the no-data text, is
 * visible at a time.
 */
package com.dorlaria.contact.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.Page;
import com.dorlaria.beans.gen.MpContactsV;
import com.dorlaria.beans.gen.MpConversationHis;
import com.dorlaria.beans.gen.MpDepartments;
import com.dorlaria.beans.gen.MpEmployeeUserV;
import com.dorlaria.beans.gen.MpGroups;
import com.dorlaria.beans.gen.MpOrgs;
import com.dorlaria.contact.adapter.ForwardAllContactSearchAdapter;
import com.dorlaria.contact.beans.SelectedModel;
import com.dorlaria.contact.utils.CommUtil;
import com.dorlaria.contact.utils.ContactRequestUtil;
import com.dorlaria.contact.utils.ForwardUtil;
import com.dorlaria.db.DAOUtils;
import com.dorlaria.request.RequestErrorEvent;
import com.dorlaria.utils.ImageLoaderUtils;
import com.dorlaria.utils.NetworkUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Acts as the click listener for both adapters; onClick tells rows and footers apart by view id
 * and reads the payload from the view tag.
 */
public class ForwardShowAllContactActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Shared by reference with ConversationAdapter, so filling this list and calling
     * notifyDataSetChanged is how rows reach the screen.
     */
    public List<MpConversationHis> conversationList = new ArrayList<>();
    /**
     * Current query; it is also forwarded to "see more" child instances and saved across instance
     * state.
     */
    public String searchKey;

    /**
     * -1 is the mixed preview (at most SHOW_COUNT rows per section, with a footer when more
     * exist), 0 is the full contact list and 1 is the full group list; seeMore sets it for child
     * instances through the intent.
     */
    protected int searchType = -1;

    public RecyclerView conversationRecyclerView;
    public ConversationAdapter conversationAdapter;

    public RecyclerView searchRecyclerView;
    public ForwardAllContactSearchAdapter forwardSearchAdapter;

    /**
     * Each value list starts with the Integer ITEM_VIEW_TYPE_HEAD, then the beans, and in preview
     * mode may end with the Integer ITEM_VIEW_TYPE_FOOT, so the lists mix marker Integers with
     * bean objects.
     */
    public Map<Integer, List<Object>> searchData = new HashMap<>();

    public TextView tvNoData;

    /**
     * Section keys in searchData; their values match the searchType values 0 and 1 that select the
     * full contact or the full group list.
     */
    public static final int MAIN_ITEM_VIEW_TYPE_CONTACTS = 0;//人
    public static final int MAIN_ITEM_VIEW_TYPE_GROUPS = 1;//群
    /**
     * Row markers stored as Integer elements inside the section lists, next to the bean rows.
     */
    public static final int ITEM_VIEW_TYPE_HEAD = 291;
    public static final int ITEM_VIEW_TYPE_NOR = 292;
    public static final int ITEM_VIEW_TYPE_FOOT = 293;

    /**
     * Preview size per section; queries ask for SHOW_COUNT + 1 rows so that the extra row shows
     * whether a footer is needed.
     */
    public static final int SHOW_COUNT = 3;

    protected boolean clear;

    /**
     * Request code for the "see more" child instance; onActivityResult only relays results that
     * carry this code.
     */
    public final int REQUEST_CODE_FORWARD = 18;

    /**
     * Employee paging, reset on every search: length 4 (SHOW_COUNT + 1) for the preview, raised to
     * 10000 in full contact mode.
     */
    protected Page page = new Page();
    /**
     * Department paging sent with each employee search, with a fixed length of 20.
     */
    protected Page deptPage = new Page();

    /**
     * Raw server employee results, cleared at the start of each search and then converted to
     * contact rows.
     */
    protected List<Object> data = new ArrayList<>();

    /**
     * Orgs from the last org query, keeping only entries whose orgType is "ORG".
     */
    protected List<MpOrgs> orgs = new ArrayList<>();
    /**
     * -1 means no org has been resolved yet, so a search first calls queryUserOrgs; once set,
     * later searches reuse it.
     */
    protected long orgId = -1;

    @Override
    public void onSaveInstanceState(Bundle outState){
        if(outState != null){
            outState.putString("searchKey", searchKey);
            outState.putInt("searchType", searchType);
            outState.putLong("orgId", orgId);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // The defaults match the ones initIntent uses, so a missing key gives the same state as a
        // fresh launch.
        if(savedInstanceState != null){
            searchKey = savedInstanceState.getString("searchKey", "");
            searchType = savedInstanceState.getInt("searchType", -1);
            orgId = savedInstanceState.getLong("orgId", -1);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView();
        initIntent();
        initUI();
        initConversationData();
    }

    protected void initIntent(){
        Intent intent = getIntent();
        if(intent != null){
            searchKey = intent.getStringExtra("searchKey");
            searchType = intent.getIntExtra("searchType", -1);
            orgId = intent.getLongExtra("orgId", -1);
        }
    }

    /**
     * Loads recent conversations only when there is no search key, so "see more" child instances,
     * which always carry a key, never show them.
     */
    protected void initConversationData(){
        if(TextUtils.isEmpty(searchKey)) {
            List<MpConversationHis> list = ForwardUtil.getConversatoinList();
            if(list != null && list.size() > 0){
                this.conversationList.addAll(list);
                conversationAdapter.notifyDataSetChanged();
            }else{
                showNoDataUI();
            }
        }
    }

    /**
     * Builds the search sections from local ForwardUtil queries alone, using the same row layout
     * and footer rules as the server path; an empty key goes back to the conversation list.
     */
    protected void searchDataFromLocal(String searchKey){
        if(TextUtils.isEmpty(searchKey)) {
            showConversationUI();
        }else{
            this.searchKey = searchKey;
            this.searchData.clear();
            if(searchType < 0){
                // The limit of SHOW_COUNT + 1 lets the code detect overflow without fetching every
                // match.
                List<MpContactsV> mpContactList = ForwardUtil.getContactList(searchKey, SHOW_COUNT + 1);
                if(mpContactList != null && mpContactList.size() > 0){
                    List<Object> contactDataList = new ArrayList<>();
                    contactDataList.add(ITEM_VIEW_TYPE_HEAD);
                    contactDataList.addAll(mpContactList);
                    // Example: 4 contacts returned gives [HEAD, c1, c2, c3, c4]; the fourth is
                    // removed and FOOT appended, giving [HEAD, c1, c2, c3, FOOT]. With 3 or fewer
                    // results no footer is added.
                    if(mpContactList.size() >= SHOW_COUNT + 1){
                        contactDataList.remove(contactDataList.size() - 1);
                        contactDataList.add(ITEM_VIEW_TYPE_FOOT);
                    }
                    searchData.put(MAIN_ITEM_VIEW_TYPE_CONTACTS, contactDataList);
                }
                List<MpGroups> mpGroups = ForwardUtil.getGroupsList(searchKey, SHOW_COUNT + 1);
                if(mpGroups != null && mpGroups.size() > 0){
                    List<Object> groupDataList = new ArrayList<>();
                    groupDataList.add(ITEM_VIEW_TYPE_HEAD);
                    groupDataList.addAll(mpGroups);
                    if(mpGroups.size() >= SHOW_COUNT + 1){
                        groupDataList.remove(groupDataList.size() - 1);
                        groupDataList.add(ITEM_VIEW_TYPE_FOOT);
                    }
                    searchData.put(MAIN_ITEM_VIEW_TYPE_GROUPS, groupDataList);
                }
                // HashMap iteration order is undefined; copying into a TreeMap puts contacts (key
                // 0) before groups (key 1).
                if(!searchData.isEmpty()) {
                    searchData = sortMapByKey(searchData);
                }
            }else if(searchType == 0){
                // A limit of -1 is passed for the full list, and no footer is added in this mode.
                List<MpContactsV> mpContactList = ForwardUtil.getContactList(searchKey, -1);
                if(mpContactList != null && mpContactList.size() > 0){
                    List<Object> contactDataList = new ArrayList<>();
                    contactDataList.add(ITEM_VIEW_TYPE_HEAD);
                    contactDataList.addAll(mpContactList);
                    searchData.put(MAIN_ITEM_VIEW_TYPE_CONTACTS, contactDataList);
                }
            }else if(searchType == 1){
                List<MpGroups> mpGroups = ForwardUtil.getGroupsList(searchKey, -1);
                if(mpGroups != null && mpGroups.size() > 0){
                    List<Object> groupDataList = new ArrayList<>();
                    groupDataList.add(ITEM_VIEW_TYPE_HEAD);
                    groupDataList.addAll(mpGroups);
                    searchData.put(MAIN_ITEM_VIEW_TYPE_GROUPS, groupDataList);
                }
            }
            if(searchData.size() > 0){
                showSearchUI();
                forwardSearchAdapter.refreshData(searchData);
            }else{
                showNoDataUI();
            }
        }
    }

    /**
     * Returns the input unchanged when it is null or empty; otherwise it returns a new TreeMap
     * copy, so callers must reassign searchData to keep the sorted order.
     */
    protected Map<Integer, List<Object>> sortMapByKey(Map<Integer, List<Object>> dataMap) {
        if (dataMap == null || dataMap.isEmpty()) {
            return dataMap;
        }

        Map<Integer, List<Object>> sortMap = new TreeMap<>(new MapKeyComparator());
        sortMap.putAll(dataMap);
        return sortMap;
    }

    /**
     * Plain ascending Integer order, giving the same result as the TreeMap's natural ordering.
     */
    class MapKeyComparator implements Comparator<Integer>{
        @Override
        public int compare(Integer str1, Integer str2) {
            return str1.compareTo(str2);
        }
    }

    /**
     * Hides both lists and shows the no-data text.
     */
    protected void showNoDataUI(){
        conversationRecyclerView.setVisibility(View.GONE);
        searchRecyclerView.setVisibility(View.GONE);
        tvNoData.setVisibility(View.VISIBLE);
    }

    /**
     * Shows only the recent conversation list.
     */
    protected void showConversationUI(){
        conversationRecyclerView.setVisibility(View.VISIBLE);
        searchRecyclerView.setVisibility(View.GONE);
        tvNoData.setVisibility(View.GONE);
    }

    /**
     * Shows only the search result list.
     */
    protected void showSearchUI(){
        conversationRecyclerView.setVisibility(View.GONE);
        searchRecyclerView.setVisibility(View.VISIBLE);
        tvNoData.setVisibility(View.GONE);
    }

    /**
     * Sets up both RecyclerViews with vertical linear layouts, then chooses between an immediate
     * search (child instance) and an interactive search box.
     */
    protected void initUI(){
        conversationRecyclerView = (RecyclerView) findViewById(R.id.conversation_recycler_view);
        conversationRecyclerView.setHasFixedSize(true);
        LinearLayoutManager conversationLayoutManager = new LinearLayoutManager(this);
        conversationRecyclerView.setLayoutManager(conversationLayoutManager);
        conversationRecyclerView.setItemAnimator(new DefaultItemAnimator());
        conversationAdapter = new ConversationAdapter(this, conversationList);
        conversationAdapter.setOnClickListener(this);
        conversationRecyclerView.setAdapter(conversationAdapter);
        searchRecyclerView = (RecyclerView) findViewById(R.id.search_recycler_view);
        searchRecyclerView.setHasFixedSize(true);
        LinearLayoutManager searchLayoutManager = new LinearLayoutManager(this);
        searchRecyclerView.setLayoutManager(searchLayoutManager);
        searchRecyclerView.setItemAnimator(new DefaultItemAnimator());
        initSearchAdapter();
        tvNoData = (TextView) findViewById(R.id.tv_no_data);

        // A key together with a type of 0 or higher means this instance came from "see more": the
        // search bar is hidden and the search runs at once, resolving the org first if no orgId
        // was passed.
        if(!TextUtils.isEmpty(searchKey) && searchType >= 0){//从"查看更多"执行该操作
            findViewById(R.id.rl_search).setVisibility(View.GONE);
            if(orgId < 0) {
                queryUserOrgs();
            } else{
                searchDataFromServerAndLocal(searchKey);
            }
        }else{
            final EditText etSearch = (EditText) findViewById(R.id.et_search);
            CommUtil.hideSoftInputFromWindow(this);
            // Only afterTextChanged is used: clearing the box switches back to conversations but
            // leaves searchData untouched.
            etSearch.addTextChangedListener(new TextWatcher(){
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if(TextUtils.isEmpty(editable.toString())){
                        showConversationUI();
                    }
                }
            });
            etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener(){
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Triggers on the search, send or done IME actions, or on a hardware Enter
                    // key-down; returning true consumes the event so the key is not handled again.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH
                            || actionId == EditorInfo.IME_ACTION_SEND
                            || actionId == EditorInfo.IME_ACTION_DONE
                            || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                            && KeyEvent.ACTION_DOWN == event.getAction())) {
                        String key = etSearch.getText().toString().trim();
                        // A blank (after trim) query shows conversations instead of searching.
                        if(TextUtils.isEmpty(key)){
                            showConversationUI();
                        }else{
                            searchKey = key;
                            if(orgId < 0) {
                                queryUserOrgs();
                            } else{
                                searchDataFromServerAndLocal(searchKey);
                            }
                        }
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * The adapter receives the current searchData map; because searchData is later replaced by
     * sorted copies, each new result is pushed through refreshData.
     */
    protected void initSearchAdapter(){
        forwardSearchAdapter = new ForwardAllContactSearchAdapter(this, searchData);
        forwardSearchAdapter.setOnClickListener(this);
        searchRecyclerView.setAdapter(forwardSearchAdapter);
    }

    /**
     * Sets the layout that initUI then looks up views in.
     */
    protected void setContentView(){
        setContentView(R.layout.activity_forward_all_contact);
    }

    @Override
    protected void createCenterTitle(){
        super.createCenterTitle(getString(R.string.send_to));
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.ll_item){
            Object object = v.getTag();
            if(object != null){
                dealData(object);
            }
        }else if(v.getId() == R.id.rl_foot){
            Object object = v.getTag();
            if(object != null){
                seeMore(object);
            }
        }
    }

    /**
     * Only Integer tags are acted on; that value becomes the child's searchType, and the current
     * key and resolved orgId are passed so the child can skip the org query.
     */
    protected void seeMore(Object object){
        if(object != null){
            if(object instanceof Integer) {
                int searchType = Integer.parseInt(object.toString());
                Intent intent = new Intent(this, ForwardShowAllContactActivity.class);
                intent.putExtra("searchType", searchType);
                intent.putExtra("searchKey", searchKey);
                intent.putExtra("orgId", orgId);
                startActivityForResult(intent, REQUEST_CODE_FORWARD);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent objects){
        if(requestCode == REQUEST_CODE_FORWARD && resultCode == RESULT_OK){
            if(objects != null && objects.hasExtra("contact")) {
                List<SelectedModel> dataList = (List<SelectedModel>) objects.getSerializableExtra("contact");

                Intent intent = new Intent();
                intent.putExtra("contact", (Serializable) dataList);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, objects);
    }

    /**
     * Wraps the tapped item in one SelectedModel, sets it as the result and finishes. The contact
     * id and type come from whichever bean type was tapped.
     */
    protected void dealData(Object object){
        if(object == null){
            return;
        }
        List<SelectedModel> forwardDataList = new ArrayList<>();
        SelectedModel model = new SelectedModel();

        if(object instanceof MpConversationHis){
            MpConversationHis his = (MpConversationHis)object;
            model.setContactId(his.contactId);
            model.setType(his.contactType);

            // For a group conversation the local group must be active; otherwise a toast is shown
            // and the activity stays open with no result set.
            if(his.contactType.equalsIgnoreCase("GROUP")){
                if(!getGroupStatusById(his.contactId)){
                    Toast.makeText(this, R.string.no_group_merber, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }else if(object instanceof MpContactsV){
            // Contact rows use contactSourceId as the id; for rows built from employees in
            // convertAndRefreshData this equals the userId.
            MpContactsV v = (MpContactsV)object;
            model.setContactId(v.contactSourceId);
            model.setType(v.contactType);
        }else if(object instanceof MpGroups){
            MpGroups g = (MpGroups)object;
            model.setContactId(g.groupId);
            // Group search rows carry no type field here, so "GROUP" is set directly.
            model.setType("GROUP");
        }
        forwardDataList.add(model);
        Intent intent = new Intent();
        intent.putExtra("contact", (Serializable) forwardDataList);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * True only when a local MpGroups row exists for the id and its groupStatus equals "A",
     * ignoring case.
     */
    protected boolean getGroupStatusById(long groupId){
        boolean ret = false;
        MpGroups groups = DAOUtils.getEntity(MpGroups.class, groupId);
        if(groups != null && "A".equalsIgnoreCase(groups.groupStatus)){
            ret = true;
        }
        return ret;
    }

    public int getSearchType() { return searchType; }

    /**
     * Main search path. An empty key returns to conversations and no network leaves the view as it
     * is, hiding the mask in both cases. Otherwise results and paging are reset and the branch
     * depends on searchType.
     */
    private void searchDataFromServerAndLocal(final String searchKey) {
        if (TextUtils.isEmpty(searchKey)) {
            hideMask();
            showConversationUI();
            return;
        }
        if (!NetworkUtils.checkNetAndTip(this, "")) {
            hideMask();
            return;
        }
        data.clear();
        searchData.clear();
        page.setBegin(0);
        page.setCurrentPage(0);
        // Four employees (SHOW_COUNT + 1) are enough for convertAndRefreshData to decide whether a
        // footer is needed.
        page.setLength(4);
        page.setCount(false);
        deptPage.setBegin(0);
        deptPage.setLength(20);
        deptPage.setCount(false);
        showMask();
        // Preview mode: employees come from the server and groups from the local preview query;
        // both sections are built inside the callback, then sorted and shown.
        if (searchType < 0) {
            ContactRequestUtil.seachDeptAndEmployeeByToken(this,
                    VPClient.getUserId(),
                    orgId,
                    searchKey,
                    page,
                    deptPage,
                    "seachDeptAndEmployeeByToken",
                    new ContactRequestUtil.OnSeachDeptAndEmpListener() {
                        @Override
                        public void onSuccess(List<MpDepartments> list, List<MpEmployeeUserV> empList, Page empPage, Page deptPage) {
                            if (empList != null && empList.size() > 0) data.addAll(empList);
                            convertAndRefreshData(data, false);
                            settingMpGroupsShowAll();
                            if (!searchData.isEmpty()) {
                                searchData = sortMapByKey(searchData);
                            }
                            hideMask();
                            finishUiShow();
                        }

                        @Override
                        public void onFail(String error) {
                            // On failure the employee rows are dropped, but local group results
                            // are still built and shown.
                            hideMask();
                            if (data != null) {
                                data.clear();
                                settingMpGroupsShowAll();
                                finishUiShow();
                            }
                        }
                    });
        } else if (searchType == 0) {
            // Full contact mode asks for up to 10000 employees in one page and shows no group
            // section.
            page.setLength(10000);
            ContactRequestUtil.seachDeptAndEmployeeByToken(this,
                    VPClient.getUserId(),
                    orgId,
                    searchKey,
                    page,
                    deptPage,
                    "seachDeptAndEmployeeByToken",
                    new ContactRequestUtil.OnSeachDeptAndEmpListener() {
                        @Override
                        public void onSuccess(List<MpDepartments> list, List<MpEmployeeUserV> empList, Page empPage, Page deptPage) {
                            if (empList != null && empList.size() > 0) data.addAll(empList);
                            convertAndRefreshData(data, true);
                            if (!searchData.isEmpty()) {
                                searchData = sortMapByKey(searchData);
                            }
                            hideMask();
                            finishUiShow();
                        }

                        @Override
                        public void onFail(String error) {
                            hideMask();
                            if (data != null) {
                                data.clear();
                                finishUiShow();
                            }
                        }
                    });
        } else if (searchType == 1) {
            // Full group mode reads groups locally only; no request is sent, though the network
            // check above still applies.
            List<MpGroups> mpGroups = ForwardUtil.getGroupsList(searchKey, -1);
            if (mpGroups != null && mpGroups.size() > 0) {
                List<Object> groupDataList = new ArrayList<>();
                groupDataList.add(ITEM_VIEW_TYPE_HEAD);
                groupDataList.addAll(mpGroups);
                searchData.put(MAIN_ITEM_VIEW_TYPE_GROUPS, groupDataList);
            }
            hideMask();
            finishUiShow();
        }
    }
    /**
     * Pushes searchData to the adapter and shows it, or shows the no-data text when no section was
     * built.
     */
    private void finishUiShow(){
        if (searchData.size() > 0) {
            showSearchUI();
            forwardSearchAdapter.refreshData(searchData);
        } else {
            showNoDataUI();
        }
    }
    /**
     * Builds the group preview section with the same trim-and-footer rule as the contact preview
     * and stores it under the groups key.
     */
    private void settingMpGroupsShowAll(){
        List<MpGroups> mpGroups = ForwardUtil.getGroupsList(searchKey, SHOW_COUNT + 1);
        if (mpGroups != null && mpGroups.size() > 0) {
            List<Object> groupDataList = new ArrayList<>();
            groupDataList.add(ITEM_VIEW_TYPE_HEAD);
            groupDataList.addAll(mpGroups);
            if (mpGroups.size() >= SHOW_COUNT + 1) {
                groupDataList.remove(groupDataList.size() - 1);
                groupDataList.add(ITEM_VIEW_TYPE_FOOT);
            }
            searchData.put(MAIN_ITEM_VIEW_TYPE_GROUPS, groupDataList);
        }
    }
    /**
     * Turns employee results into MpContactsV rows under the contacts key. In preview mode it
     * stops after SHOW_COUNT items and adds a footer when the list holds at least SHOW_COUNT + 1;
     * example: 4 employees give [HEAD, e1, e2, e3, FOOT]. An empty or null list adds no section.
     */
    private void convertAndRefreshData(List<Object> list, boolean isShowAll) {
        List<Object> contactDataList = new ArrayList<>();
        if (list != null && list.size() > 0) {
            contactDataList.add(ITEM_VIEW_TYPE_HEAD);
            for (int i = 0; i < list.size(); i++) {
                if (!isShowAll) {
                    // The index counts every element of the list, including any that are not
                    // MpEmployeeUserV and so are skipped below.
                    if (i == SHOW_COUNT) {
                        break;
                    }
                }
                Object object = list.get(i);
                if (object instanceof MpEmployeeUserV) {
                    // The bean is added before its fields are set; because the list holds the same
                    // reference, the filled-in values are what the adapter reads.
                    MpContactsV mpContactsV = new MpContactsV();
                    contactDataList.add(mpContactsV);
                    MpEmployeeUserV m = (MpEmployeeUserV) object;
                    mpContactsV.contactName = m.userName;
                    mpContactsV.contactId = m.userId;
                    mpContactsV.contactType = "USER";
                    mpContactsV.contactSourceId = m.userId;
                    // The employee's department name is carried in remarkName.
                    mpContactsV.remarkName = m.deptName;
                    mpContactsV.contactAvatar = m.avatar;
                }
            }
            if (!isShowAll) {
                if (list.size() >= SHOW_COUNT + 1) {
                    contactDataList.add(ITEM_VIEW_TYPE_FOOT);
                }
            }
            searchData.put(MAIN_ITEM_VIEW_TYPE_CONTACTS, contactDataList);
        }
    }

    /**
     * Sends request 69 with the user id; the reply arrives in queryUserOrgsSuccess or
     * queryUserOrgsFail through registerRequestHandler. The mask shown here is hidden later by the
     * search or on failure.
     */
    protected void queryUserOrgs(){
        if(NetworkUtils.checkNetAndTip(this, "")) {
            showMask();
            VPClient.sendRequest(69, new Object[]{"userId", VPClient.getUserId()});
        }
    }

    /**
     * Public so it can be found by the name registered for request 69; the orgs list is read from
     * the "orgs" key.
     */
    public void queryUserOrgsSuccess(HashMap<String, Object> map){
        if(map != null && map.containsKey("orgs")){
            dealOrgs((List<MpOrgs>)map.get("orgs"), false);
        }
    }

    /**
     * Hides the mask and shows the server error text if there is one, otherwise a generic org
     * failure message.
     */
    public void queryUserOrgsFail(RequestErrorEvent event){
        hideMask();
        if(event != null && !TextUtils.isEmpty(event.errMsg)){
            Toast.makeText(this, event.errMsg, Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(this, R.string.get_org_fail,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A single ORG entry supplies orgId directly; several fall back to the current user's org from
     * VPClient; none shows a toast and hides the mask without searching.
     */
    protected void dealOrgs(List<MpOrgs> orgList, boolean isRefresh) {
        orgs.clear();
        if (orgList != null && orgList.size() > 0) {
            for (MpOrgs mpOrgs : orgList) {
                if ("ORG".equalsIgnoreCase(mpOrgs.orgType)) {
                    orgs.add(mpOrgs);
                }
            }
        }
        if (orgs != null && orgs.size() > 0) {//有数据显示
            if (orgs.size() == 1) {
                MpOrgs mpOrgs = orgs.get(0);
                if (mpOrgs != null) {
                    orgId = mpOrgs.orgId;
                    searchDataFromServerAndLocal(searchKey);
                }
            } else {
                orgId = VPClient.getInstance().getCurrentUserOrgId();
                searchDataFromServerAndLocal(searchKey);
            }
        } else {
            Toast.makeText(this, R.string.get_org_no_data,
                    Toast.LENGTH_SHORT).show();
            hideMask();
        }
    }
    @Override
    protected void registerRequestHandler(){
        requestCompleteListener.put(69, "queryUserOrgsSuccess");
        requestErrorListener.put(69, "queryUserOrgsFail");
    }

    /**
     * Shows one label row at position 0 and then one row per conversation, so data indexes are the
     * position minus one.
     */
    class ConversationAdapter extends RecyclerView.Adapter{

        /**
         * These constants shadow the activity's ITEM_VIEW_TYPE_HEAD inside the adapter and use
         * different values.
         */
        public static final int ITEM_VIEW_TYPE_HEAD = 1;
        public static final int ITEM_VIEW_TYPE_CONTENT = 2;

        private View.OnClickListener onClickListener;

        public void setOnClickListener(View.OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
        }

        private Context context;
        private List<MpConversationHis> data;

        public ConversationAdapter(Context context, List<MpConversationHis> data){
            this.context = context;
            this.data = data;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // getItemViewType only returns the two types below, so the view is always inflated.
            View view = null;
            if(viewType == ITEM_VIEW_TYPE_HEAD) {
                view = LayoutInflater.from(context).inflate(R.layout.item_forward_label, parent, false);
            }else if(viewType == ITEM_VIEW_TYPE_CONTENT){
                view = LayoutInflater.from(context).inflate(R.layout.item_forward_conversation, null, false);
            }
            ConversationViewHolder holder = new ConversationViewHolder(view, viewType);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if(holder != null && holder instanceof ConversationViewHolder){
                ConversationViewHolder viewHolder = (ConversationViewHolder)holder;
                if(getItemViewType(position) == ITEM_VIEW_TYPE_HEAD){
                    viewHolder.tvLabelName.setText(R.string.recent_chat);
                }else if(getItemViewType(position) == ITEM_VIEW_TYPE_CONTENT){
                    // Subtract one to skip the label row at position 0.
                    MpConversationHis usersBean = data.get(position - 1);
                    if(usersBean != null){
                        viewHolder.tvName.setText(TextUtils.isEmpty(usersBean.contactName) ? "" : usersBean.contactName);
                        // Group and user avatars each fall back to their own default drawable when
                        // the URL is empty.
                        if("GROUP".equalsIgnoreCase(usersBean.contactType)){
                            if (!TextUtils.isEmpty(usersBean.contactAvatar)) {
                                ImageLoaderUtils.loadImage(context, viewHolder.imgAvatar,
                                        usersBean.contactAvatar, R.drawable.default_group);
                            } else {
                                viewHolder.imgAvatar.setImageResource(R.drawable.default_group);
                            }
                        }else if("USER".equalsIgnoreCase(usersBean.contactType)){
                            if (!TextUtils.isEmpty(usersBean.contactAvatar)) {
                                ImageLoaderUtils.loadImage(context, viewHolder.imgAvatar,
                                        usersBean.contactAvatar, R.drawable.default_avatar);
                            } else {
                                viewHolder.imgAvatar.setImageResource(R.drawable.default_avatar);
                            }
                        }

                        // The bean is set as the tag so onClick can pass it to dealData.
                        if(onClickListener != null){
                            viewHolder.llItem.setTag(usersBean);
                            viewHolder.llItem.setOnClickListener(onClickListener);
                        }
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            // Conversations plus the label row; an empty list still counts 1, for the label alone.
            return data == null ? 0 : data.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if(position == 0){
                return ITEM_VIEW_TYPE_HEAD;
            }
            return ITEM_VIEW_TYPE_CONTENT;
        }

        class ConversationViewHolder extends RecyclerView.ViewHolder {
            public TextView tvLabelName;

            public LinearLayout llItem;
            public ImageView imgAvatar;
            public TextView tvName;

            /**
             * Looks up only the views for its own row type; the fields for the other type stay
             * null.
             */
            public ConversationViewHolder(View itemView, int viewType) {
                super(itemView);
                if(viewType == ITEM_VIEW_TYPE_HEAD){
                    tvLabelName = (TextView) itemView.findViewById(R.id.tv_label_name);
                }else if(viewType == ITEM_VIEW_TYPE_CONTENT){
                    llItem = (LinearLayout) itemView.findViewById(R.id.ll_item);
                    imgAvatar = (ImageView) itemView.findViewById(R.id.img_avatar);
                    tvName = (TextView) itemView.findViewById(R.id.tv_name);
                }
            }
        }
    }
}
