package com.dorlaria.contact.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.dorlaria.R;
import com.dorlaria.beans.gen.MpMsgHis;
import com.dorlaria.contact.activity.SelectContactActivity;
import com.dorlaria.contact.adapter.TagScanTreeAdapter;
import com.dorlaria.contact.widget.ScanTreeView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A page of the contact picker (SelectContactActivity): a tree of rows to browse and tick (a ScanTreeView with a
 * TagScanTreeAdapter) under a "select all" box. The ticked items are held by the host, in its parent (departments)
 * and child (people) maps; ids picked before the picker opened (its DEPT / EMP / USER extras) can't be ticked
 * again.
 */
public abstract class TagAbstractFragment extends BaseFragment implements ScanTreeView.ScanTreeListener<Object> {
    protected ScanTreeView scanTreeView;
    protected List<Object> data = new ArrayList<>();
    protected TagScanTreeAdapter adapter;
    protected List<Object> tabs = new ArrayList<>();
    protected CheckBox selectAllBox;
    protected long orgId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tag, container, false);
        scanTreeView = (ScanTreeView) view.findViewById(R.id.scan_tree_view);
        adapter = new TagScanTreeAdapter(getActivity(), data);
        adapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCheckBoxClick((CheckBox) v);
            }
        });
        scanTreeView.setAdapter(adapter);
        scanTreeView.setScanTreeListener(this);
        selectAllBox = (CheckBox) view.findViewById(R.id.cb_select_all);
        selectAllBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectAllBox.isChecked()) {
                    selectAll();
                } else {
                    cancleSelectAll();
                }
            }
        });
        showRightMenu(false, false);
        return view;
    }

    /** Searches this page's tree by name. */
    public abstract void search(String text);

    protected abstract void onCheckBoxClick(CheckBox checkbox);

    protected abstract boolean isSelectAll();

    /** Whether the page shows something that can still be ticked (then "select all" shows). */
    protected abstract boolean needShowRightMenu();

    protected abstract void selectAll();

    protected abstract void cancleSelectAll();

    public abstract boolean handlePushMsg(List<MpMsgHis> msgList);

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    protected SelectContactActivity host() {
        return getActivity() instanceof SelectContactActivity ? (SelectContactActivity) getActivity() : null;
    }

    public Map<Long, Object> getParentMap() {
        return host() == null ? null : host().getParentMap();
    }

    public Map<Long, Object> getChildMap() {
        return host() == null ? null : host().getChildMap();
    }

    public boolean isSelectParent() {
        return host() != null && host().isSelectParent();
    }

    /** Whether people of several organisations may be picked together. */
    public boolean isSelectMutilOrgs() {
        return host() != null && host().isSelectMutilOrgs();
    }

    public int getHasSelectedNums() {
        return host() == null ? 0 : host().getParentMap().size() + host().getChildMap().size();
    }

    public void clearSelectedData() {
        if (host() != null) {
            host().clearSelected();
        }
    }

    protected void addSelectParentItem(long id, Object item, boolean refresh) {
        if (getParentMap() != null) {
            getParentMap().put(id, item);
        }
        if (refresh) {
            notifyRefreshUI();
        }
    }

    protected void removeSelectParentItem(long id, Object item, boolean refresh) {
        if (getParentMap() != null) {
            getParentMap().remove(id);
        }
        if (refresh) {
            notifyRefreshUI();
        }
    }

    protected void addSelectChildItem(long id, Object item, boolean refresh) {
        if (getChildMap() != null) {
            getChildMap().put(id, item);
        }
        if (refresh) {
            notifyRefreshUI();
        }
    }

    protected void removeSelectChildItem(long id, Object item, boolean refresh) {
        if (getChildMap() != null) {
            getChildMap().remove(id);
        }
        if (refresh) {
            notifyRefreshUI();
        }
    }

    /** Redraws the rows and the host's count of ticked items. */
    public void notifyRefreshUI() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (host() != null) {
            host().refreshSelectedCount();
        }
    }

    /** The department ids picked before the picker opened. */
    protected long[] getSelectedDept() {
        return host() == null ? null : host().getOutsideIds("DEPT");
    }

    protected long[] getSelectedEmp() {
        return host() == null ? null : host().getOutsideIds("EMP");
    }

    protected long[] getSelectedContact() {
        return host() == null ? null : host().getOutsideIds("USER");
    }

    /** True when the department was picked before, or (map given) is ticked now. */
    protected boolean parentIdExist(long id, long[] selected, Map<Long, ?> map) {
        return contains(selected, id) || map != null && map.containsKey(id);
    }

    /** True when the person was picked before (as employee or contact), or (map given) is ticked now. */
    protected boolean childIdExist(long id, long[] selectedEmp, long[] selectedContact, Map<Long, ?> map) {
        return contains(selectedEmp, id) || contains(selectedContact, id) || map != null && map.containsKey(id);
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

    /** Shows or hides "select all", ticked when everything shown is. */
    protected void showRightMenu(boolean show, boolean selectAll) {
        if (selectAllBox != null) {
            selectAllBox.setVisibility(show ? View.VISIBLE : View.GONE);
            selectAllBox.setChecked(selectAll);
        }
    }

    protected void clearEditSearch() {
        if (host() != null) {
            host().clearSearch();
        }
    }

    protected void onRefreshOrLoadCompelte() {
        if (scanTreeView != null) {
            scanTreeView.getRefreshLayout().setRefreshing(false);
        }
    }
}
