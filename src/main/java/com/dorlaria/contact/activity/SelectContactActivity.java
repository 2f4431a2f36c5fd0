package com.dorlaria.contact.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.beans.gen.MpContactsV;
import com.dorlaria.beans.gen.MpDepartments;
import com.dorlaria.beans.gen.MpEmployeeUserV;
import com.dorlaria.contact.adapter.HorizontalAdapter;
import com.dorlaria.contact.beans.SelectedModel;
import com.dorlaria.contact.fragment.TagAbstractFragment;
import com.dorlaria.contact.widget.PublicSearch;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The contact picker. Its pages are fragments made by class name (extra fragmentFullName, titled by pageTitle;
 * Constant.TAG_*); the search box searches the page shown. Ticked departments (extra selectParent: they may be
 * ticked) and people are held here, and shown in a bar (HorizontalAdapter); "done" answers them as extra
 * "contact", an ArrayList of SelectedModel (EMP: contactId the user, modelId the employment; DEPT: modelId the
 * department; USER: a contact). Extras
 * selectNumsLimit (0: none), MEETING, selectMutilOrgs, addMySelf (the user listed among his contacts),
 * selectMyself (he may be picked) and the ids picked before (long[] DEPT, EMP, USER). MeetingSelectContactActivity
 * sets its own layout and calls initIntent() and initUI() again.
 */
public class SelectContactActivity extends BaseActivity {
    private final Map<Long, Object> parentMap = new LinkedHashMap<>();
    private final Map<Long, Object> childMap = new LinkedHashMap<>();
    private TagAbstractFragment[] pages;
    private int current;
    protected String[] pageTitles;
    protected String[] fragmentNames;
    protected PublicSearch publicSearch;
    private TextView tvSelected;
    private LinearLayout selectedBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_select_contact);
        initIntent();
        initUI();
    }

    /** Reads the pages (titles and fragment class names) from the intent. */
    protected void initIntent() {
        pageTitles = getIntent().getStringArrayExtra("pageTitle");
        fragmentNames = getIntent().getStringArrayExtra("fragmentFullName");
    }

    /** Finds the views of the layout set last, and shows the first page. */
    protected void initUI() {
        createCenterTitle(getString(R.string.select_contact));
        publicSearch = (PublicSearch) findViewById(R.id.public_search);
        publicSearch.setOnPubicSearchListener(new PublicSearch.OnPubicSearchListener() {
            @Override
            public void onSearch(String text) {
                if (!TextUtils.isEmpty(text)) {
                    pages[current].search(text);
                }
            }

            @Override
            public void onClear() {
            }
        });
        tvSelected = (TextView) findViewById(R.id.tv_selected_count);
        selectedBar = (LinearLayout) findViewById(R.id.ll_selected_items);
        findViewById(R.id.btn_select_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
        pages = new TagAbstractFragment[fragmentNames == null ? 0 : fragmentNames.length];
        LinearLayout tabs = (LinearLayout) findViewById(R.id.ll_select_tabs);
        for (int i = 0; i < pages.length; i++) {
            pages[i] = (TagAbstractFragment) Fragment.instantiate(this, fragmentNames[i]);
            final int position = i;
            TextView tab = new TextView(this);
            tab.setPadding(24, 12, 24, 12);
            tab.setText(pageTitles != null && i < pageTitles.length ? pageTitles[i] : "");
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPage(position);
                }
            });
            tabs.addView(tab);
        }
        tabs.setVisibility(pages.length > 1 ? View.VISIBLE : View.GONE);
        if (pages.length > 0) {
            showPage(0);
        }
        refreshSelectedCount();
    }

    private void showPage(int position) {
        current = position;
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_select_page, pages[position]).commit();
    }

    @Override
    protected void registerRequestHandler() {
    }

    public Map<Long, Object> getParentMap() {
        return parentMap;
    }

    public Map<Long, Object> getChildMap() {
        return childMap;
    }

    public boolean isSelectParent() {
        return getIntent().getBooleanExtra("selectParent", false);
    }

    public boolean isSelectMutilOrgs() {
        return getIntent().getBooleanExtra("selectMutilOrgs", false);
    }

    /** Whether the user himself is listed among the contacts (a card of his own can be sent). */
    public boolean isAddMySelf() {
        return getIntent().getBooleanExtra("addMySelf", false);
    }

    /** Whether the user himself may be picked. */
    public boolean isSelectMyself() {
        return getIntent().getBooleanExtra("selectMyself", false);
    }

    public boolean isXiaoyuMeetingt() {
        return getIntent().getBooleanExtra("MEETING", false);
    }

    /** The ids of this kind (DEPT, EMP, USER) picked before the picker opened. */
    public long[] getOutsideIds(String kind) {
        return getIntent().getLongArrayExtra(kind);
    }

    public boolean parentHasExistFromOutsideParams(long parentId) {
        return contains(getOutsideIds("DEPT"), parentId);
    }

    public boolean childHasExistFromOutsideParams(long childId) {
        return contains(getOutsideIds("EMP"), childId) || contains(getOutsideIds("USER"), childId);
    }

    private static boolean contains(long[] ids, long id) {
        if (ids != null) {
            for (long one : ids) {
                if (one == id) {
                    return true;
                }
            }
        }
        return false;
    }

    public void clearSelected() {
        parentMap.clear();
        childMap.clear();
        refreshSelectedCount();
    }

    public void clearSearch() {
        ((TextView) publicSearch.findViewById(R.id.et_public_search)).setText("");
    }

    /** Shows the number of ticked items, and them in the bar above it (departments first). */
    public void refreshSelectedCount() {
        tvSelected.setText(getString(R.string.selected_count, parentMap.size() + childMap.size()));
        List<Object> selected = new ArrayList<>(parentMap.values());
        selected.addAll(childMap.values());
        HorizontalAdapter adapter = new HorizontalAdapter(this, selected);
        selectedBar.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            selectedBar.addView(adapter.getView(i, null, selectedBar));
        }
    }

    private void done() {
        int limit = getIntent().getIntExtra("selectNumsLimit", 0);
        int count = parentMap.size() + childMap.size();
        if (count == 0) {
            toast(getString(R.string.select_contact_none));
            return;
        }
        if (limit > 0 && count > limit) {
            toast(getString(R.string.select_contact_limit, limit));
            return;
        }
        ArrayList<SelectedModel> picked = new ArrayList<>();
        for (Object item : parentMap.values()) {
            MpDepartments dept = (MpDepartments) item;
            SelectedModel model = new SelectedModel();
            model.setType("DEPT");
            model.setModelId(dept.deptId);
            model.setName(dept.deptName);
            picked.add(model);
        }
        for (Object item : childMap.values()) {
            SelectedModel model = new SelectedModel();
            if (item instanceof MpEmployeeUserV) {
                MpEmployeeUserV employee = (MpEmployeeUserV) item;
                model.setType("EMP");
                model.setContactId(employee.userId);
                model.setModelId(employee.empId);
                model.setName(employee.userName);
                model.setAvatar(employee.avatar);
            } else if (item instanceof MpContactsV) {
                MpContactsV contact = (MpContactsV) item;
                model.setType("USER");
                model.setContactId(contact.contactSourceId);
                model.setModelId(contact.contactId);
                model.setName(contact.contactName);
                model.setAvatar(contact.contactAvatar);
            } else {
                continue;
            }
            picked.add(model);
        }
        setResult(RESULT_OK, new Intent().putExtra("contact", picked));
        finish();
    }
}
