/*
 * Lets the user browse an organization's department and employee tree and tick departments and
 * employees, with paging and text search. showTopData picks the starting view. It either lists the
 * ORG-type orgs from the local database, or loads the current org's top-level tree through request
 * 70. Replies come back through the handlers named in registerRequestHandler, or through the
 * search listener, and are written into the shared data list before refreshData updates the
 * adapter and the right menu. The tabs list acts as a breadcrumb whose last element decides what
 * refresh and load-more re-query. The clear flag decides whether a reply replaces or extends the
 * list.
 */
package com.dorlaria.contact.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.j256.ormlite.dao.Dao;
import com.dorlaria.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.Page;
import com.dorlaria.beans.gen.MpDepartments;
import com.dorlaria.beans.gen.MpEmployeeUserV;
import com.dorlaria.beans.gen.MpMsgHis;
import com.dorlaria.beans.gen.MpOrgs;
import com.dorlaria.contact.activity.SelectContactActivity;
import com.dorlaria.contact.utils.Constant;
import com.dorlaria.contact.utils.ContactRequestUtil;
import com.dorlaria.contact.widget.RefreshLayout;
import com.dorlaria.db.DAOUtils;
import com.dorlaria.request.RequestErrorEvent;
import com.dorlaria.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 标签页面的组织选择：切换公司时可清空以前公司已选择的数据
 */
public class TagOrgFragment extends TagAbstractFragment implements AdapterView.OnItemClickListener {
    /**
     * Org whose tree is being browsed; its orgId is used for every department query. It can still
     * be null before the user has picked an org.
     */
    protected MpOrgs org;
    /**
     * Org id taken from the fragment arguments; 0 when none was given, in which case showTopData
     * picks the org itself.
     */
    protected long orgId;
    /**
     * Employee paging: length 20, and begin moves by 20 on each load-more. It is replaced by the
     * page object returned with each reply.
     */
    protected Page page = new Page();
    /**
     * Department paging, used only by the token search; length 1000, and begin moves by 1000 on
     * each load-more.
     */
    protected Page deptPage = new Page();
    /**
     * Set to true before any fresh query and false before load-more; reply handlers empty data
     * only when it is true.
     */
    protected boolean clear;
    /**
     * ORG-type orgs from the last request 69 reply; when it holds more than one and no tab is
     * open, a search first asks which org to search in.
     */
    protected List<MpOrgs> orgs = new ArrayList<>();
    /**
     * Created on the first department click and reused after that, with only its text changed.
     */
    protected Snackbar snackbar;
    /**
     * Name of the org last entered through initTabAndQueryDeptAndEmployeeTree; onItemClick
     * compares against it to tell whether the user is switching orgs.
     */
    protected String preOrgName = "";
    /**
     * Confirmation dialog for switching org; built once and then reused, with its message updated
     * each time it is shown.
     */
    protected AlertDialog dialog;
    /**
     * Org waiting for the switch dialog to be confirmed.
     */
    private MpOrgs pendingOrg;

    /**
     * With this constructor no arguments are set, so orgId stays 0 and showTopData falls back to
     * other sources.
     */
    public TagOrgFragment() {
    }

    public TagOrgFragment(long orgId) {
        super();
        // The id is stored in the arguments bundle rather than a field, so onCreate can read it
        // back after the fragment is recreated.
        Bundle bundle = new Bundle();
        bundle.putLong("orgId", orgId);
        setArguments(bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the no-arg constructor was used; orgId then keeps its default of
        // 0.
        Bundle arguments = getArguments();
        if (arguments != null) {
            orgId = arguments.getLong("orgId", 0L);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Runs after the base view is created because it configures scanTreeView's listeners and
        // panel.
        init();
        return view;
    }

    protected void init() {
        // Page lengths match the load-more steps (20 employees, 1000 departments), so each load
        // fetches the slice right after the previous one.
        initPageBegin();
        page.setLength(20);
        page.setCount(false);
        deptPage.setBegin(0);
        deptPage.setLength(1000);
        deptPage.setCount(false);
        // The tab panel stays hidden until a breadcrumb entry is pushed by entering an org or
        // searching.
        scanTreeView.hidePanel();
        scanTreeView.setOnItemClickListener(this);
        scanTreeView.setOnRefreshListener(refreshListener);
        scanTreeView.setOnLoadListener(loadListener);
        showTopData();
    }

    protected void showTopData() {
        try {
            // Two modes: list every org for the user to choose from, or go straight into one org's
            // tree.
            if (Constant.isShowAllOrgs) {
                if (orgId > 0) {
                    // An explicit org id skips the list and loads that org's top-level tree.
                    showMporgsById(orgId);
                } else {
                    Dao orgsDao = VPClient.getDao(MpOrgs.class);
                    if (orgsDao != null) {
                        List<MpOrgs> orgList = orgsDao.queryForAll();
                        if (orgList != null && orgList.size() > 0) {
                            // Only ORG-type rows are listed. With exactly one match it also
                            // becomes the current org, but the list is still shown until the user
                            // taps a row.
                            data.clear();
                            for (MpOrgs opt : orgList) {
                                if ("ORG".equalsIgnoreCase(opt.orgType)) {
                                    data.add(opt);
                                }
                            }
                            if (data.size() == 1) {
                                orgId = (org = (MpOrgs) data.get(0)).orgId;
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else {
                if (orgId <= 0) {
                    // With no id given, the tree of the signed-in user's own org is loaded.
                    orgId = VPClient.getInstance().getCurrentUserOrgId();
                }
                setOrgId(orgId);
                Dao orgsDao = VPClient.getDao(MpOrgs.class);
                if (orgsDao != null) {
                    // The first ORG-type row with this ORG_ID becomes the current org; if none
                    // matches, org keeps its previous value.
                    List<MpOrgs> orgList = orgsDao.queryForEq("ORG_ID", orgId);
                    if (orgList != null && orgList.size() > 0) {
                        for (MpOrgs opt : orgList) {
                            if ("ORG".equalsIgnoreCase(opt.orgType)) {
                                org = opt;
                                break;
                            }
                        }
                    }
                }
                // Queries only when the network check passes. The spinner is started through post
                // so it runs on the refresh layout's message queue.
                if (NetworkUtils.checkNetAndTip(getActivity(), "")) {
                    scanTreeView.getRefreshLayout().post(new Runnable() {
                        @Override
                        public void run() {
                            scanTreeView.getRefreshLayout().setRefreshing(true);
                        }
                    });
                    queryDeptAndEmployeeTree(orgId, 0L, false);
                }
            }
        } catch (Exception e) {
            // Database and other errors are only printed, and the list is left as it was.
            e.printStackTrace();
        }
    }

    /**
     * 取消已选择的数据
     */
    @Override
    protected void cancleSelectAll() {
        // Only rows currently in data are unselected, each looked up by id in the parent
        // (department) or child (employee) map; selections made on rows not in data remain.
        if (data != null && data.size() > 0) {
            for (Object opt : data) {
                if (opt == null) {
                    continue;
                }
                if (opt instanceof MpDepartments) {
                    MpDepartments department = (MpDepartments) opt;
                    if (getParentMap() != null && getParentMap().containsKey(department.deptId)) {
                        removeSelectParentItem(department.deptId, department, false);
                    }
                } else if (opt instanceof MpEmployeeUserV) {
                    MpEmployeeUserV employee = (MpEmployeeUserV) opt;
                    if (getChildMap() != null && getChildMap().containsKey(employee.userId)) {
                        removeSelectChildItem(employee.userId, employee, false);
                    }
                }
                // The UI refresh runs once for each non-null row rather than once at the end.
                notifyRefreshUI();
            }
        }
    }

    /**
     * 全选当前列表的数据
     */
    @Override
    protected void selectAll() {
        if (data != null && data.size() > 0) {
            for (Object opt : data) {
                if (opt == null) {
                    continue;
                }
                if (opt instanceof MpDepartments) {
                    // Departments are added only when parent selection is enabled. Ids already in
                    // the map, or already selected through getSelectedDept, are skipped so none
                    // are added twice.
                    if (isSelectParent()) {
                        MpDepartments department = (MpDepartments) opt;
                        if (getParentMap() != null && !getParentMap().containsKey(department.deptId) && !parentIdExist(department.deptId, getSelectedDept(), getParentMap())) {
                            addSelectParentItem(department.deptId, department, false);
                        }
                    }
                } else if (opt instanceof MpEmployeeUserV) {
                    MpEmployeeUserV employee = (MpEmployeeUserV) opt;
                    // Employees are skipped when already in the child map or already present in
                    // the selected employee or contact lists.
                    if (getChildMap() != null && !getChildMap().containsKey(employee.userId) && !childIdExist(employee.userId, getSelectedEmp(), getSelectedContact(), getChildMap())) {
                        addSelectChildItem(employee.userId, employee, false);
                    }
                }
            }
            // One UI refresh after the whole batch.
            notifyRefreshUI();
        }
    }

    @Override
    public List<Object> columnData() {
        // The tab strip shows the breadcrumb list itself, so pushing to or clearing tabs changes
        // the columns once initTabColumn is called.
        return tabs;
    }

    @Override
    public String getColumnName(int position) {
        // Label by element type: department name, org name, or the raw search text; any other type
        // gives an empty label.
        String name = "";
        if (tabs != null && tabs.size() > 0) {
            Object opt = tabs.get(position);
            if (opt instanceof MpDepartments) {
                MpDepartments department = (MpDepartments) opt;
                name = department.deptName;
            } else if (opt instanceof MpOrgs) {
                MpOrgs opts = (MpOrgs) opt;
                name = opts.orgName;
            } else if (opt instanceof String) {
                name = String.valueOf(opt);
            }

        }
        return name;
    }

    @Override
    public void onColumnClick(int position, Object column) {
        // A column click re-runs the query for that breadcrumb level from the first page,
        // replacing the list. Org levels always use the field org rather than the clicked entry.
        clear = true;
        if (tabs != null && tabs.size() > 0) {
            Object opt = tabs.get(position);
            initPageBegin();
            if (opt instanceof MpOrgs) {
                queryDeptAndEmployeeTree(org.orgId, 0L, true);
            } else if (opt instanceof MpDepartments) {
                MpDepartments department = (MpDepartments) opt;
                if (department.deptId > 0) {
                    queryDeptAndEmployeeTree(org.orgId, department.deptId, true);
                } else {
                    // A department with deptId not above 0 is a search placeholder, so its name is
                    // searched as the query text instead of being browsed as a subtree.
                    seachDeptAndEmployeeByToken(department.deptName, true);
                }
            } else if (opt instanceof String) {
                // A plain string column goes back to the server list of the user's orgs.
                queryUserOrgs();
            }
        }
    }

    protected void initPageBegin() {
        // Both paginations restart at the first record; this comes before every fresh query so
        // load-more offsets do not leak into it.
        page.setBegin(0);
        deptPage.setBegin(0);
    }

    @Override
    public void deleteBtn() {
        // 取消搜索
        cancleRequestByTag("seachDeptAndEmployeeByToken");
        // Stops any search still running, empties the breadcrumb and the search box, hides the
        // menu and rebuilds the starting view.
        if (tabs != null) {
            tabs.clear();
        }
        clearEditSearch();
        showRightMenu(false, false);
        showTopData();
    }

    @Override
    public void search(String quireText) {
        cancleRequestByTag("seachDeptAndEmployeeByToken");
        clear = true;
        if (tabs != null) {
            // On the top list, when there is more than one org, the user must first pick which org
            // to search, and the search continues from showChooseOrgDialog.
            if (tabs.size() == 0 && orgs != null && orgs.size() > 1) {
                int len = orgs.size();
                String[] orgNames = new String[len];
                for (int i = 0; i < len; i++) {
                    MpOrgs opt = orgs.get(i);
                    orgNames[i] = opt.orgName;
                }
                showChooseOrgDialog(orgNames, quireText);
            } else {
                if (tabs != null && tabs.size() > 0) {
                    Object opt = tabs.get(tabs.size() - 1);
                    if (opt instanceof MpDepartments) {
                        MpDepartments department = (MpDepartments) opt;
                        // A real department at the end of the breadcrumb gets a placeholder pushed
                        // after it. An existing placeholder only has its text replaced, so
                        // repeated searches do not grow the breadcrumb. For example, [Org, Sales]
                        // with search "li" gives [Org, Sales, "li"], and a second search "wang"
                        // gives [Org, Sales, "wang"].
                        if (department.deptId > 0) {
                            MpDepartments newdept = new MpDepartments();
                            newdept.deptName = quireText;
                            tabs.add(newdept);
                        } else {
                            department.deptName = quireText;
                        }
                    } else {
                        MpDepartments newdept = new MpDepartments();
                        newdept.deptName = quireText;
                        tabs.add(newdept);
                    }
                } else {
                    MpDepartments department = new MpDepartments();
                    department.deptName = quireText;
                    tabs.add(department);
                }
                if (scanTreeView != null) {
                    scanTreeView.showPanel();
                    scanTreeView.initTabColumn();
                }
                // Searches always start from the first page of both employees and departments.
                page.setBegin(0);
                deptPage.setBegin(0);
                seachDeptAndEmployeeByToken(quireText, true);
            }
        }
    }

    protected void showChooseOrgDialog(String[] orgNames, final String token) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.choose_org));
        builder.setItems(orgNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which indexes orgs in the same order used to build orgNames in search. The
                // breadcrumb is reset to just the search text, and the chosen org is used by the
                // search through the org field.
                MpOrgs org = orgs.get(which);
                if (org != null) {
                    TagOrgFragment.this.org = org;
                    tabs.clear();
                    tabs.add(token);
                    scanTreeView.initTabColumn();
                    scanTreeView.showPanel();
                    seachDeptAndEmployeeByToken(token, true);
                }

            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @Override
    protected void onCheckBoxClick(CheckBox checkbox) {
        // The checkbox tag carries the row's bean. Checking adds it and recomputes select-all;
        // unchecking removes it and always shows select-all as off.
        Object opt = checkbox.getTag();
        if (opt != null) {
            if (opt instanceof MpEmployeeUserV) {
                MpEmployeeUserV employee = (MpEmployeeUserV) opt;
                if (checkbox.isChecked()) {
                    addSelectChildItem(employee.userId, employee, true);
                    showRightMenu(true, isSelectAll());
                } else {
                    removeSelectChildItem(employee.userId, employee, true);
                    showRightMenu(true, false);
                }
            } else if (opt instanceof MpDepartments) {
                MpDepartments department = (MpDepartments) opt;
                if (checkbox.isChecked()) {
                    addSelectParentItem(department.deptId, department, true);
                    showRightMenu(true, isSelectAll());
                } else {
                    removeSelectParentItem(department.deptId, department, true);
                    showRightMenu(true, false);
                }
            }
        }
    }

    @Override
    protected boolean isSelectAll() {
        // Empty data means not all selected. Otherwise the result is true only if every department
        // and employee row is in the maps or already selected outside them; departments are
        // checked whatever isSelectParent returns.
        if (data != null && data.size() > 0) {
            for (Object opt : data) {
                if (opt == null) {
                    continue;
                }
                if (opt instanceof MpDepartments) {
                    MpDepartments department = (MpDepartments) opt;
                    if (getParentMap() != null && !getParentMap().containsKey(department.deptId) && !parentIdExist(department.deptId, getSelectedDept(), getParentMap())) {
                        return false;
                    }
                } else if (opt instanceof MpEmployeeUserV) {
                    MpEmployeeUserV employee = (MpEmployeeUserV) opt;
                    if (getChildMap() != null && !getChildMap().containsKey(employee.userId) && !childIdExist(employee.userId, getSelectedEmp(), getSelectedContact(), getChildMap())) {
                        return false;
                    }
                }
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected boolean needShowRightMenu() {
        // The menu is needed as soon as one row with a positive id is not already selected from
        // outside. Passing null as the map means ticks made in this fragment are not counted, and
        // departments count only in parent selection mode.
        if (data != null && data.size() > 0) {
            for (Object opt : data) {
                if (opt instanceof MpDepartments) {
                    if (isSelectParent()) {
                        MpDepartments department = (MpDepartments) opt;
                        if (department != null && department.deptId > 0) {
                            if (!parentIdExist(department.deptId, getSelectedDept(), null))
                                return true;
                        }
                    }
                } else if (opt instanceof MpEmployeeUserV) {
                    MpEmployeeUserV employee = (MpEmployeeUserV) opt;
                    if (employee != null && employee.userId > 0) {

                        if (!childIdExist(employee.userId, getSelectedEmp(), getSelectedContact(), null))
                            return true;
                    }
                }
            }
        }
        return false;
    }

    protected void showMporgsById(long orgId) {
        // Looks the org up by primary key. If it is missing, nothing is loaded and the orgId and
        // org fields keep their old values.
        MpOrgs org = DAOUtils.getEntity(MpOrgs.class, orgId);
        if (org != null) {
            this.orgId = orgId;
            this.org = org;
            if (NetworkUtils.checkNetAndTip(getActivity(), "")) {
                scanTreeView.getRefreshLayout().post(new Runnable() {
                    @Override
                    public void run() {
                        scanTreeView.getRefreshLayout().setRefreshing(true);
                    }
                });
                queryDeptAndEmployeeTree(orgId, 0L, false);
            }
        }
    }

    /**
     * 查询用户的公司
     * will request queryUserOrgsSuccess or queryUserOrgsFail
     */
    protected void queryUserOrgs() {
        // Request 69 carries only the user id; its reply and error are routed to the two methods
        // below through registerRequestHandler.
        VPClient.sendRequest(69,
                new Object[]{"userId", VPClient.getUserId()});
    }

    public void queryUserOrgsSuccess(HashMap<String, Object> result) {
        hideMask();
        onRefreshOrLoadCompelte();
        // data is emptied first so the list shows only orgs, even when the reply lacks the orgs
        // key.
        data.clear();
        if (result != null) {
            if (result.containsKey("orgs")) {
                this.orgs.clear();
                List<MpOrgs> orgs = (List<MpOrgs>) result.get("orgs");
                if (orgs != null && orgs.size() > 0) {
                    for (MpOrgs org : orgs) {
                        if ("ORG".equalsIgnoreCase(org.orgType)) {
                            // Only ORG-type entries are kept, and a single remaining org becomes
                            // the current org automatically.
                            this.orgs.add(org);
                        }
                    }
                }
                if (this.orgs != null && this.orgs.size() > 0) {
                    data.addAll(this.orgs);
                    adapter.notifyDataSetChanged();
                    if (this.orgs.size() == 1) {
                        this.org = this.orgs.get(0);
                    }
                } else {
                    toast(getString(R.string.get_org_no_data));
                }
            }
        }

    }

    public void queryUserOrgsFail(RequestErrorEvent event) {
        hideMask();
        onRefreshOrLoadCompelte();
        // The server's message is preferred, with a generic string as the fallback.
        if (event != null && !TextUtils.isEmpty(event.errMsg)) {
            toast(event.errMsg);
        } else {
            toast(getString(R.string.get_org_fail));
        }
    }

    protected void toast(String message) {
        // Does nothing unless the host is SelectContactActivity.
        if (getActivity() != null && getActivity() instanceof SelectContactActivity) {
            SelectContactActivity activity = (SelectContactActivity) getActivity();
            activity.toast(message);
        }
    }

    /**
     * 根据公司id查询顶级部门及员工
     *
     * @param orgId
     * @param deptId 从列表点进来的列表（首次为0）
     * @param needMask
     */
    protected void queryDeptAndEmployeeTree(long orgId, long deptId, boolean needMask) {
        if (needMask) {
            showMask();
        }
        // A child query sends a bare department carrying only the parent id; without it the server
        // is asked for the org's top level. The page object is sent so its begin selects the
        // slice.
        if (deptId > 0) {
            MpDepartments dept = new MpDepartments();
            dept.deptId = deptId;
            VPClient.sendRequest(70,
                    new Object[]{"userId", VPClient.getUserId(), "orgId", orgId, "parentDept", dept, "page", page});
        } else {
            VPClient.sendRequest(70,
                    new Object[]{"userId", VPClient.getUserId(), "orgId", orgId, "page", page});
        }

    }

    @Override
    public void showMask() {
        if (getActivity() != null && getActivity() instanceof SelectContactActivity) {
            SelectContactActivity activity = (SelectContactActivity) getActivity();
            activity.showMask();
        }
    }

    @Override
    public void hideMask() {
        if (getActivity() != null && getActivity() instanceof SelectContactActivity) {
            SelectContactActivity activity = (SelectContactActivity) getActivity();
            activity.hideMask();
        }
    }

    public void queryDeptAndEmployeeTreeSuccess(HashMap<String, Object> result) {
        hideMask();
        onRefreshOrLoadCompelte();
        // With clear false (load-more) new rows are appended to the existing ones; with clear true
        // the list is replaced.
        if (data == null)
            data = new ArrayList<Object>();
        else if (clear) {
            data.clear();
        }
        if (result != null) {
            if (result.containsKey("depts")) {
                // Departments are added before employees, so in a fresh list departments appear on
                // top.
                List<?> depts = (List<?>) result.get("depts");
                if (depts != null && depts.size() > 0)
                    data.addAll(depts);
            }
            if (result.containsKey("employees")) {
                List<?> employees = (List<?>) result.get("employees");
                if (employees != null && employees.size() > 0) {
                    // The loop stops at the first match, so only one entry for the current user is
                    // removed.
                    Iterator<?> ite = employees.iterator();// 先删除掉自己
                    long selfid = VPClient.getUserId();
                    while (ite.hasNext()) {
                        MpEmployeeUserV employee = (MpEmployeeUserV) ite.next();
                        if (employee != null && employee.userId == selfid) {
                            ite.remove();
                            break;
                        }
                    }
                    data.addAll(employees);
                }
            }
            // The server's page replaces the local one, so the next load-more counts from the
            // begin it returns.
            page = (Page) result.get("page");
            refreshData();
        }
    }

    /**
     * 根据token查询
     *
     * @param token
     * @param needMask
     */
    protected void seachDeptAndEmployeeByToken(String token, Boolean needMask) {
        if (needMask)
            showMask();
        // The search uses the chosen org's id when an org is set, and the orgId field otherwise.
        // The tag string lets cancleRequestByTag abort this request.
        ContactRequestUtil.seachDeptAndEmployeeByToken(getActivity(), VPClient.getUserId(), org == null ? orgId : org.orgId, token, page, deptPage, "seachDeptAndEmployeeByToken", new ContactRequestUtil.OnSeachDeptAndEmpListener() {
            @Override
            public void onSuccess(List<MpDepartments> depts, List<MpEmployeeUserV> employees, Page empPage, Page depPage) {
                hideMask();
                onRefreshOrLoadCompelte();
                if (clear) {
                    data.clear();
                }
                if (depts != null && depts.size() > 0) {
                    // Departments are inserted at index 0 so they stay above any employees already
                    // listed, even when a load-more appends.
                    data.addAll(0, depts);
                }
                if (employees != null && employees.size() > 0) {
                    long userId = VPClient.getUserId();
                    Iterator<MpEmployeeUserV> it = employees.iterator();
                    while (it.hasNext()) {
                        MpEmployeeUserV em = it.next();
                        if (em != null && em.userId == userId) {
                            it.remove();
                            break;
                        }
                    }
                    data.addAll(employees);
                }
                // The pages are replaced only when the reply returns them, so otherwise the next
                // load-more steps from the current offsets.
                if (empPage != null) {
                    page = empPage;
                }
                if (depPage != null) {
                    deptPage = depPage;
                }
                refreshData();
            }

            @Override
            public void onFail(String message) {
                hideMask();
                onRefreshOrLoadCompelte();
                // A failed search empties the list even during load-more, and refreshData then
                // hides or updates the menu to match.
                if (data != null) {
                    data.clear();
                    refreshData();
                }
            }
        });
    }

    protected void refreshData() {
        // Menu visibility and the select-all state are recomputed after every change to the list.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        showRightMenu(needShowRightMenu(), isSelectAll());
    }

    public void queryDeptAndEmployeeTreeFail(RequestErrorEvent event) {
        // A failed tree query leaves data as it was and only updates the spinner, the mask and the
        // menu.
        hideMask();
        onRefreshOrLoadCompelte();
        showRightMenu(needShowRightMenu(), isSelectAll());
    }


    /**
     * Pull-to-refresh cancels any search still running and reloads the deepest breadcrumb level
     * from the first page; with no breadcrumb it rebuilds the starting view.
     */
    protected SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {
            cancleRequestByTag("seachDeptAndEmployeeByToken");
            clear = true;
            initPageBegin();
            if (tabs != null && tabs.size() > 0) {
                Object opt = tabs.get(tabs.size() - 1);
                if (opt instanceof MpDepartments) {
                    MpDepartments department = (MpDepartments) opt;
                    if (department != null) {
                        if (department.deptId > 0) {
                            queryDeptAndEmployeeTree(org.orgId, department.deptId, false);
                        } else {
                            seachDeptAndEmployeeByToken(department.deptName, false);
                        }
                    }
                } else if (opt instanceof MpOrgs) {
                    MpOrgs org = (MpOrgs) opt;
                    queryDeptAndEmployeeTree(org.orgId, 0L, false);
                } else if (opt instanceof String) {
                    seachDeptAndEmployeeByToken(String.valueOf(opt), false);
                }
            } else {
                showTopData();
            }
        }
    };

    /**
     * Load-more moves both offsets forward by their page lengths and queries the deepest
     * breadcrumb level with clear false, so results are appended. For example, employee begin goes
     * 0, 20, 40 while department begin goes 0, 1000, 2000.
     */
    protected RefreshLayout.OnLoadListener loadListener = new RefreshLayout.OnLoadListener() {

        @Override
        public void onLoad() {

            cancleRequestByTag("seachDeptAndEmployeeByToken");
            clear = false;
            if (tabs != null && tabs.size() > 0) {
                Object opt = tabs.get(tabs.size() - 1);
                if (opt != null) {
                    int begin = page.getBegin();
                    page.setBegin(begin + 20);
                    begin = deptPage.getBegin();
                    deptPage.setBegin(begin + 1000);
                    if (opt instanceof MpOrgs) {
                        queryDeptAndEmployeeTree(org.orgId, 0L, false);
                    } else if (opt instanceof MpDepartments) {
                        MpDepartments department = (MpDepartments) opt;
                        if (department != null) {
                            if (department.deptId > 0) {
                                queryDeptAndEmployeeTree(org.orgId, department.deptId, false);
                            } else {
                                seachDeptAndEmployeeByToken(department.deptName, false);
                            }
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void registerRequestHandler() {
        requestCompleteListener.put(70, "queryDeptAndEmployeeTreeSuccess");
        requestErrorListener.put(70, "queryDeptAndEmployeeTreeFail");
        requestCompleteListener.put(69, "queryUserOrgsSuccess");
        requestErrorListener.put(69, "queryUserOrgsFail");
    }

    @Override
    public boolean handlePushMsg(List<MpMsgHis> msgList) {
        // Returns false, so push messages are not handled here.
        return false;
    }

    /**
     * 初始化Tab和查询部门及员工
     */
    protected void initTabAndQueryDeptAndEmployeeTree() {
        // Requires org to be non-null. Recording preOrgName here is what later switch checks
        // compare against.
        setOrgId(org.orgId);
        preOrgName = org.orgName;
        tabs.add(org);
        scanTreeView.initTabColumn();
        scanTreeView.showPanel();
        queryDeptAndEmployeeTree(org.orgId, 0L, true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Org rows enter that org: directly in multi-org mode, when it is the same org as before,
        // or when nothing is selected yet. Otherwise the user is asked whether to drop the current
        // selections first.
        Object object = parent.getItemAtPosition(position);
        if (object != null) {
            clear = true;
            initPageBegin();
            if (object instanceof MpOrgs) {
                // Kept so that org can be put back while the confirmation is pending, leaving the
                // current view unchanged if the user cancels.
                MpOrgs previousOrg = org;
                org = (MpOrgs) object;
                if (isSelectMutilOrgs()) {
                    initTabAndQueryDeptAndEmployeeTree();
                } else {
                    if (preOrgName.equals(org.orgName)) {
                        initTabAndQueryDeptAndEmployeeTree();
                    } else {
                        if (getHasSelectedNums() > 0) {
                            if (dialog == null) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(getString(R.string.select_multi_orgs_tip, preOrgName));
                                builder.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // 清空已选择的数据
                                        org = pendingOrg;
                                        // Runs after org was set from pendingOrg, because org was
                                        // switched back to the previous org before the dialog was
                                        // shown.
                                        clearSelectedData();
                                        initTabAndQueryDeptAndEmployeeTree();
                                    }
                                });
                                builder.setNegativeButton(getString(R.string.cancle), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                dialog = builder.create();
                                dialog.setCancelable(true);
                                dialog.setCanceledOnTouchOutside(true);
                            } else {
                                // The reused dialog's message is refreshed because preOrgName
                                // changes each time an org is entered.
                                dialog.setMessage(getString(R.string.select_multi_orgs_tip, preOrgName));
                            }
                            // For example, while browsing A with selections, tapping B stores B as
                            // pending and restores A. OK then clears the selections and enters B;
                            // Cancel stays in A.
                            pendingOrg = org;
                            org = previousOrg;
                            dialog.show();
                        } else {
                            initTabAndQueryDeptAndEmployeeTree();
                        }
                    }

                }
            } else if (object instanceof MpDepartments) {
                if (snackbar == null) {
                    snackbar = Snackbar.make(view, "", Snackbar.LENGTH_LONG);
                    snackbar.setAction(getString(R.string.i_know), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (snackbar != null && snackbar.isShown()) {
                                snackbar.dismiss();
                            }
                        }
                    });
                }
                MpDepartments department = (MpDepartments) object;
                // A department already chosen through the outside parameters only shows a tip. In
                // parent selection mode, a department that is already selected shows a tip instead
                // of opening its children.
                if (adapter.parentHasExistFromOutsideParams(department.deptId)) {
                    if (snackbar != null) {
                        snackbar.setText(getString(R.string.emp_has_selected_click_tip));
                        snackbar.show();
                    }
                } else if (adapter.isSelectParent()) {
                    if (!isParentSelected(department.deptId)) {
                        tabs.add(department);
                        scanTreeView.initTabColumn();
                        queryDeptAndEmployeeTree(org.orgId, department.deptId, true);
                    } else {
                        if (snackbar != null) {
                            snackbar.setText(getString(R.string.emp_selected_click_tip));
                            snackbar.show();
                        }
                    }
                } else {
                    // Without parent selection, any department tap pushes a breadcrumb entry and
                    // loads its children with the mask shown.
                    tabs.add(department);
                    scanTreeView.initTabColumn();
                    queryDeptAndEmployeeTree(org.orgId, department.deptId, true);
                }
            }
        }
    }

    protected boolean isParentSelected(long deptid) {
        // Reads the host activity's parent map and returns false when the host is not
        // SelectContactActivity.
        if (getActivity() != null && getActivity() instanceof SelectContactActivity) {
            SelectContactActivity activity = (SelectContactActivity) getActivity();
            if (activity.getChildMap() != null) {
                return activity.getParentMap().containsKey(deptid);
            }
        }
        return false;
    }

    /**
     * 取消指定tag的请求
     *
     * @param tag
     */
    protected void cancleRequestByTag(String tag) {
        // An empty tag is ignored; otherwise every HTTP request carrying that tag is cancelled
        // through the client's HTTP manager.
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        VPClient.getInstance().getHttpManager().cancelAll(tag);
    }
}
