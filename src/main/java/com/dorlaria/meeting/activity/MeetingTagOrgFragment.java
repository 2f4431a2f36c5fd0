/*
 * Overrides the organization tree's item click. Tapping an organization reloads its department and
 * employee tree. Tapping a department opens it as a new tab unless it is already chosen. Refused
 * department clicks show a tip in one lazily created snackbar instead of navigating.
 */
package com.dorlaria.meeting.activity;

import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.AdapterView;

import com.dorlaria.R;
import com.dorlaria.beans.gen.MpDepartments;
import com.dorlaria.beans.gen.MpOrgs;
import com.dorlaria.contact.fragment.TagOrgFragment;

public class MeetingTagOrgFragment extends TagOrgFragment {
    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        Object object = parent.getItemAtPosition(position);
        if (object != null) {
            // These are set before the type check, so the reset and paging restart happen even
            // when a department click only ends up showing a tip.
            clear = true;
            initPageBegin();
            if (object instanceof MpOrgs) {
                org = ((MpOrgs) object);
                if(isSelectMutilOrgs()) {
                    initTabAndQueryDeptAndEmployeeTree();
                }else {
                    initTabAndQueryDeptAndEmployeeTree();
                }
            } else if (object instanceof MpDepartments) {
                // Created once and then reused; its action button only dismisses it, so later
                // refusals just swap the text and show it again.
                if (snackbar == null) {
                    snackbar = Snackbar.make(itemView, "", Snackbar.LENGTH_LONG);
                    snackbar.setAction(getString(R.string.i_know), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (null != snackbar && snackbar.isShown()) {
                                snackbar.dismiss();
                            }
                        }
                    });
                }
                MpDepartments department = (MpDepartments) object;
                // A department already supplied through the outside parameters is never opened;
                // the user only gets the already-selected tip.
                if (adapter.parentHasExistFromOutsideParams(department.deptId)) {
                    if (snackbar != null) {
                        snackbar.setText(getString(R.string.emp_has_selected_click_tip));
                        snackbar.show();
                    }
                } else {
                    // When parent selection is on, an already selected department is refused as
                    // well; otherwise any department not in the outside parameters is opened.
                    if (adapter.isSelectParent()) {
                        if (!isParentSelected(department.deptId)){
                            // Opening a department means pushing it onto the tab path, rebuilding
                            // the tab row and querying its children under the current org, so org
                            // must already be set.
                            tabs.add(department);
                            scanTreeView.initTabColumn();
                            queryDeptAndEmployeeTree(org.orgId, department.deptId, true);
                        }else {
                            if (snackbar != null) {
                                snackbar.setText(getString(R.string.emp_selected_click_tip));
                                snackbar.show();
                            }
                        }
                    } else {
                        tabs.add(department);
                        scanTreeView.initTabColumn();
                        queryDeptAndEmployeeTree(org.orgId, department.deptId, true);
                    }
                }
            }
        }
    }
    
}
