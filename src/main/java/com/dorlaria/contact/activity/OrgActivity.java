/*
 * Keeps two lists in step: tabs, the path opened so far, which ScanTreeView reads through
 * columnData and getColumnName, and data, the rows the ScanTreeAdapter shows. Requests 69 and 70
 * go out through VPClient, and the handlers named in registerRequestHandler hide the mask and
 * refill data. orgId, set from the intent or by openOrg, is sent with every tree query and search.
 */
package com.dorlaria.contact.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.Page;
import com.dorlaria.beans.gen.MpDepartments;
import com.dorlaria.beans.gen.MpEmployeeUserV;
import com.dorlaria.beans.gen.MpOrgs;
import com.dorlaria.contact.adapter.ScanTreeAdapter;
import com.dorlaria.contact.utils.ContactRequestUtil;
import com.dorlaria.contact.widget.PublicSearch;
import com.dorlaria.contact.widget.ScanTreeView;
import com.dorlaria.request.RequestErrorEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Browses the org tree level by level: the user's organisations (request 69), then the departments and employees
 * under an organisation or department (request 70); the columns above the list are the path opened. Extras "dep"
 * (an MpDepartments) and "orgId" open that department at once. The search box finds departments and colleagues of
 * the organisation by name; an employee opens his profile.
 */
public class OrgActivity extends BaseActivity implements ScanTreeView.ScanTreeListener<Object>, AdapterView.OnItemClickListener {
    /**
     * Tag given to each search request, so that a new search can cancel one still running.
     */
    static final String SEARCH_TAG = "OrgActivitySearch";
    /** Employees asked for in one page. */
    static final int PAGE_LENGTH = 1000;

    private ScanTreeView scanTreeView;
    private ScanTreeAdapter adapter;
    private final List<Object> data = new ArrayList<>();
    /**
     * The first entry is an MpOrgs, or the MpDepartments from the intent. Every later entry is a
     * department, and getColumnName relies on each entry being one of these two types.
     */
    private final List<Object> tabs = new ArrayList<>();
    /**
     * The organisations from request 69, kept so that deleteBtn can go back to them without asking
     * again.
     */
    private final List<MpOrgs> orgs = new ArrayList<>();
    /**
     * Stays 0 until an organisation is known, and search does nothing while it is not positive.
     */
    private long orgId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org);
        createCenterTitle(getString(R.string.contact_tab_org));
        scanTreeView = (ScanTreeView) findViewById(R.id.scan_tree_view);
        adapter = new ScanTreeAdapter(this, data);
        scanTreeView.setAdapter(adapter);
        scanTreeView.setScanTreeListener(this);
        scanTreeView.setOnItemClickListener(this);
        PublicSearch search = (PublicSearch) findViewById(R.id.public_search);
        search.setSearchTip(getString(R.string.search_colleague));
        search.setOnPubicSearchListener(new PublicSearch.OnPubicSearchListener() {
            @Override
            public void onSearch(String text) {
                search(text);
            }

            @Override
            public void onClear() {
            }
        });
        orgId = getIntent().getLongExtra("orgId", 0);
        MpDepartments dep = (MpDepartments) getIntent().getSerializableExtra("dep");
        // Starting inside the tree needs both a department and a positive orgId; otherwise the
        // organisations are loaded first.
        if (dep != null && orgId > 0) {
            tabs.add(dep);
            scanTreeView.initTabColumn();
            queryTree(dep);
        } else {
            showMask();
            VPClient.sendRequest(69, "userId", VPClient.getUserId());
        }
    }

    @Override
    protected void registerRequestHandler() {
        // Each request id is mapped to the name of a public handler below; errors from 69 and 70
        // share queryFail.
        requestCompleteListener.put(69, "queryUserOrgsSuccess");
        requestErrorListener.put(69, "queryFail");
        requestCompleteListener.put(70, "queryTreeSuccess");
        requestErrorListener.put(70, "queryFail");
    }

    private void queryTree(MpDepartments parent) {
        showMask();
        Page page = new Page();
        page.setBegin(0);
        // Only one page of up to PAGE_LENGTH rows from the start is asked for; later pages are not
        // fetched.
        page.setLength(PAGE_LENGTH);
        // A null parent asks for the top level of the organisation, so no parentDept is sent.
        if (parent == null) {
            VPClient.sendRequest(70, "userId", VPClient.getUserId(), "orgId", orgId, "page", page);
        } else {
            VPClient.sendRequest(70, "userId", VPClient.getUserId(), "orgId", orgId, "parentDept", parent, "page", page);
        }
    }

    private void show(List<?> rows) {
        data.clear();
        if (rows != null) {
            data.addAll(rows);
        }
        adapter.notifyDataSetChanged();
    }

    public void queryUserOrgsSuccess(HashMap<String, Object> result) {
        hideMask();
        orgs.clear();
        List<MpOrgs> list = (List<MpOrgs>) result.get("orgs");
        if (list != null) {
            orgs.addAll(list);
        }
        // With exactly one organisation that level is skipped and its tree opens at once. With 0
        // or 2 or more, the organisation list is shown.
        if (orgs.size() == 1) {
            openOrg(orgs.get(0));
        } else {
            show(orgs);
        }
    }

    private void openOrg(MpOrgs org) {
        orgId = org.orgId;
        tabs.clear();
        tabs.add(org);
        scanTreeView.initTabColumn();
        queryTree(null);
    }

    public void queryTreeSuccess(HashMap<String, Object> result) {
        hideMask();
        List<Object> rows = new ArrayList<>();
        if (result.get("depts") != null) {
            rows.addAll((List<?>) result.get("depts"));
        }
        if (result.get("employees") != null) {
            rows.addAll((List<?>) result.get("employees"));
        }
        show(rows);
    }

    public void queryFail(RequestErrorEvent event) {
        hideMask();
        toast(event == null || TextUtils.isEmpty(event.errMsg) ? getString(R.string.org_load_fail) : event.errMsg);
    }

    private void search(String token) {
        if (TextUtils.isEmpty(token) || orgId <= 0) {
            return;
        }
        // The earlier search is cancelled first, so its late answer cannot replace the rows of the
        // newer one.
        VPClient.getInstance().getHttpManager().cancelAll(SEARCH_TAG);
        showMask();
        Page page = new Page();
        page.setBegin(0);
        page.setLength(PAGE_LENGTH);
        // The same Page object serves as both the employee page and the department page.
        ContactRequestUtil.seachDeptAndEmployeeByToken(this, VPClient.getUserId(), orgId, token, page, page, SEARCH_TAG,
                new ContactRequestUtil.OnSeachDeptAndEmpListener() {
                    @Override
                    public void onSuccess(List<MpDepartments> depts, List<MpEmployeeUserV> employees, Page empPage, Page deptPage) {
                        hideMask();
                        List<Object> rows = new ArrayList<>();
                        if (depts != null) {
                            rows.addAll(depts);
                        }
                        if (employees != null) {
                            rows.addAll(employees);
                        }
                        show(rows);
                    }

                    @Override
                    public void onFail(String errMsg) {
                        hideMask();
                        toast(errMsg);
                    }
                });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // An organisation starts a new path. A department is appended to the path and its children
        // are loaded. An employee opens his profile and leaves the list as it is.
        Object item = data.get(position);
        if (item instanceof MpOrgs) {
            openOrg((MpOrgs) item);
        } else if (item instanceof MpDepartments) {
            tabs.add(item);
            scanTreeView.initTabColumn();
            queryTree((MpDepartments) item);
        } else if (item instanceof MpEmployeeUserV) {
            MpEmployeeUserV employee = (MpEmployeeUserV) item;
            VPClient.getInstance().toUserDetailActivity(this, "targetUserId", employee.userId, "orgId", employee.orgId,
                    "name", employee.userName, "avatar", employee.avatar);
        }
    }

    @Override
    public List<Object> columnData() {
        return tabs;
    }

    @Override
    public String getColumnName(int position) {
        Object tab = tabs.get(position);
        // Anything that is not an MpOrgs is cast to MpDepartments, which holds as long as tabs
        // only receives these two types.
        return tab instanceof MpOrgs ? ((MpOrgs) tab).orgName : ((MpDepartments) tab).deptName;
    }

    @Override
    public void onColumnClick(int position, Object column) {
        // Reloads the level of the tapped tab; an organisation tab reloads the top level with a
        // null parent. The path itself is not shortened here.
        queryTree(column instanceof MpDepartments ? (MpDepartments) column : null);
    }

    @Override
    public void deleteBtn() {
        // Clears the whole path, then returns to the organisation level the same way
        // queryUserOrgsSuccess does, using the cached orgs.
        tabs.clear();
        scanTreeView.initTabColumn();
        if (orgs.size() == 1) {
            openOrg(orgs.get(0));
        } else {
            show(orgs);
        }
    }
}
