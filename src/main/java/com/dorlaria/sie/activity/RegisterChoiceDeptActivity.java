/*
 * Lets the user drill down a department tree level by level and hands the chosen department back
 * to the caller. Each level is loaded by RegisterApiUtil.queryDeptTree4Register for a parent id,
 * page and search token, and the "depts" list from the response replaces the tree view's adapter.
 * Tapping a department whose detailType is B02 finishes with result code 1001 and the department
 * in the "dept" extra. Any other department is pushed onto tablist and its children are loaded.
 * ScanTreeView reads tablist through columnData and getColumnName to draw its tab columns, and
 * deleteBtn clears them and reloads from parentDeptId.
 */
package com.dorlaria.sie.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.chinasie.vchatplus.project022.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.beans.Page;
import com.dorlaria.beans.gen.MpDepartments;
import com.dorlaria.contact.widget.ScanTreeView;
import com.dorlaria.sie.adapter.RegisterChoiceAdapter;
import com.dorlaria.sie.utils.RegisterApiUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 *
 *
 * 注册选择部门 逐级选择部门(tree)，选中最末级部门(B02)后返回该部门
 *
 */
public class RegisterChoiceDeptActivity extends BaseActivity implements View.OnClickListener, ScanTreeView.ScanTreeListener<Object>, AdapterView.OnItemClickListener,
        TextView.OnEditorActionListener{


    private ScanTreeView treeView;
    private RegisterChoiceAdapter adapter;

    protected RecyclerView recyclerView;
    protected EditText txtSearch;
    protected Page page;
    /**
     * Tab trail read by the tree view. It may hold MpDepartments or Strings, and getColumnName
     * handles both.
     */
    protected List<Object> tablist = new ArrayList<>();

    /**
     * Search text set from the search key. It is sent with every later load, drill-downs included,
     * until the user searches again.
     */
    protected String token = "";

    /**
     * Stays 0 here. It is the id used for the top-level load, for search and after deleteBtn.
     */
    private long parentDeptId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_choice_dept);
        headerToolbar.setBackgroundColor(getResources().getColor(R.color.register_title_color));
        initPage();
        initView();
        getDept(parentDeptId, page, token);
    }

    private void initPage() {
        page = null;
        if (page == null) {
            page = new Page();
            page.setCount(true);
            page.setBegin(1);
        }
    }

    /**
     * 异步请求部门数据
     */
    private void getDept(long id, Page page, String token) {
        // The same page object is passed to every call and is never advanced, so each level is
        // requested with begin 1.
        RegisterApiUtil.queryDeptTree4Register(id, page, token, new RegisterApiUtil.RegisterRequestListener() {
            @Override
            public void onSuccess(HashMap<String, Object> response) {
                if(response != null) {
                    List<Object> deptList = (List<Object>)response.get("depts");
                    setAdapter(deptList);
                }
            }

            @Override
            public void onFail(String errorMsg) {
                Toast.makeText(RegisterChoiceDeptActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds a fresh adapter for each response, so the previous level's list is dropped rather
     * than merged.
     */
    public void setAdapter(List list) {
        adapter = new RegisterChoiceAdapter(this, list);
        treeView.setAdapter(adapter);
    }

    private void initView() {
        treeView = (ScanTreeView) findViewById(R.id.view_scan_tree);

        txtSearch = (EditText)findViewById(R.id.txt_search);
        txtSearch.setOnEditorActionListener(this);
        initRecyclerView();
    }

    /**
     * 初始化部门树
     */
    private void initRecyclerView() {

        treeView.setScanTreeListener(this);
        treeView.setOnItemClickListener(this);
        // The panel starts hidden, and deleteBtn hides it again after clearing the tabs.
        treeView.hidePanel();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Object idO = parent.getItemAtPosition(position);
        // Only MpDepartments entries react to a tap. Items of any other type are ignored.
        if (idO != null && idO instanceof MpDepartments) {
            MpDepartments dept = (MpDepartments) idO;
            if (dept != null) {
                if (dept.detailType.equalsIgnoreCase("B02")) {
                    Intent data = new Intent();
                    data.putExtra("dept", dept);
                    // The caller receives result code 1001 and reads the department from the
                    // "dept" extra.
                    setResult(1001, data);
                    finish();
                } else {
                    tablist.add(dept);
                    getDept(dept.deptId, page, token);
                    // The tab row is rebuilt after the push so the new department appears as a
                    // column.
                    treeView.initTabColumn();
                }
            }
        }

    }

    @Override
    public List<Object> columnData() {
        return tablist;
    }

    @Override
    public String getColumnName(int position) {

        // Returns the string itself or the department's name. Any other case yields an empty name.
        if (tablist != null && tablist.size() > 0) {
            Object obj = tablist.get(position);
            if (obj != null) {
                if (obj instanceof String) {
                    return String.valueOf(obj);
                } else if (obj instanceof MpDepartments) {
                    MpDepartments dept = (MpDepartments) obj;
                    return dept.deptName;
                }
            }
        }
        return "";
    }

    @Override
    public void onColumnClick(int position, Object userID) {

        if (tablist != null && tablist.size() > 0) {
            Object obj = tablist.get(position);
            if (obj != null && obj instanceof MpDepartments) {
                MpDepartments dept = (MpDepartments) obj;
                if (dept != null) {
                    if (!dept.detailType.equalsIgnoreCase("B02")) {
                        tablist.add(dept);
                        getDept(dept.deptId, page, token);
                    }
                }
            }
        }
    }

    @Override
    public void deleteBtn() {
        // Clearing the tabs before reloading the top level keeps columnData in step with the tree
        // that is shown.
        tablist.clear();
        getDept(parentDeptId, page, token);
        treeView.hidePanel();
    }

    @Override
    protected void registerRequestHandler() {
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // A search reloads from the top-level id using the new token, while the tab trail stays as
        // it was.
        if(actionId == EditorInfo.IME_ACTION_SEARCH) {
            InputMethodManager imm = (InputMethodManager) txtSearch.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            token = txtSearch.getText().toString();
            getDept(parentDeptId, page, token);
            return true;
        }
        return false;
    }
}
