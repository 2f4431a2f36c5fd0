/*
 * Builds and launches the contact-picker, forward, gift and lucky-money screens used by chat
 * features. Each public method packs an Intent with extras that tell SelectContactActivity, or a
 * sibling screen, which tabs to show, whether parent entries may be picked and how many items may
 * be picked. Results come back through the caller's onActivityResult, under either the request
 * code passed in or a code fixed inside the method. The addMembers variants and addMeetingMembers
 * route through getSelectedItem, which turns existing group members into USER, DEPT or EMP id
 * arrays that are sent to the picker. One helper also deletes a stored service message.
 */
package com.dorlaria.contact.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.tencent.mm.sdk.platformtools.Log;
import com.dorlaria.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpGroupMembers;
import com.dorlaria.beans.gen.MpSvrMsgHis;
import com.dorlaria.chat.bean.ChatConfigParams;
import com.dorlaria.chat.keyboard.bean.ITBActivityInfo;
import com.dorlaria.contact.activity.ForwardActivity;
import com.dorlaria.contact.activity.SelectContactActivity;
import com.dorlaria.db.DAOUtils;
import com.dorlaria.lmgift.gift.GiftChooseActivity;
import com.dorlaria.meeting.activity.MeetingSelectContactActivity;
import com.dorlaria.utils.IntentManager;
import com.dorlaria.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no instance fields, only a constant, so any instance can serve any screen and the methods
 * can be called in any order.
 */
public class SelectContactManager {

	/**
	 * Log tag used by sendLuckyMoney and sendGift.
	 */
	public static final String TAG = "SelectContactManager";

	// 创建群
	public void createGroup(Activity activity, View optionView, int requestCode) {
		// A missing activity or view, or a request code of zero or below, launches nothing.
		if (activity == null || optionView == null || requestCode <= 0) {
			return;
		}
		Intent intent = new Intent(activity, SelectContactActivity.class);
		intent.putExtra("selectParent", true);
		// The clicked view's id picks the group type. The personal button gives two tabs, local
		// groups and contacts, and the company button gives one organization tab. Any other id
		// still starts the picker, but with only selectParent set.
		if (optionView.getId() == R.id.tv_personal_group_chat) {
			intent.putExtra("groupType", "PERSONAL");
			// pageTitle and fragmentFullName are parallel arrays: entry i of each gives the title
			// and fragment class of tab i. Every method here keeps them the same length and in the
			// same order.
			intent.putExtra("pageTitle", new String[] { activity.getString(R.string.local_group),
					activity.getString(R.string.contact) });
			intent.putExtra("fragmentFullName", new String[] { Constant.TAG_LOCAL_GROUP_FRAGMENT_FULL_NAME,
					Constant.TAG_CONTACT_FRAGMENT_FULL_NAME });
		} else if (optionView.getId() == R.id.tv_company_group_chat) {
			intent.putExtra("groupType", "ORG");
			intent.putExtra("pageTitle", new String[] { activity.getString(R.string.organizational_structure) });
			intent.putExtra("fragmentFullName", new String[] { Constant.TAG_ORG_FRAGMENT_FULL_NAME });
		}

		activity.startActivityForResult(intent, requestCode);
	}

	// 创建群
	public void createGroup(Activity activity, String moduleName, int requestCode) {
		// Unlike the view-based overload, this guard lets a request code of zero through.
		if (activity == null || TextUtils.isEmpty(moduleName) || requestCode < 0) {
			return;
		}
		Intent intent = new Intent(activity, SelectContactActivity.class);
		intent.putExtra("selectParent", true);
		// moduleName is matched, ignoring case, against display strings from the app resources. It
		// must therefore be the text shown in the current locale, not the "ORG" or "PERSONAL"
		// keys. A name that matches neither starts the picker with only selectParent set.
		if (activity.getString(R.string.company_group_chat).equalsIgnoreCase(moduleName)) {
			intent.putExtra("groupType", "ORG");
			intent.putExtra("pageTitle", new String[] { activity.getString(R.string.organizational_structure) });
			intent.putExtra("fragmentFullName", new String[] { Constant.TAG_ORG_FRAGMENT_FULL_NAME });
		} else if (activity.getString(R.string.personal_group_chat).equalsIgnoreCase(moduleName)) {
			intent.putExtra("groupType", "PERSONAL");
			intent.putExtra("pageTitle", new String[] { activity.getString(R.string.local_group),
					activity.getString(R.string.contact) });
			intent.putExtra("fragmentFullName", new String[] { Constant.TAG_LOCAL_GROUP_FRAGMENT_FULL_NAME,
					Constant.TAG_CONTACT_FRAGMENT_FULL_NAME });
		}

		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 发名片
	 */
	public void sendCard(Context context, List<ChatConfigParams> configParams, ITBActivityInfo activityInfo) {
		// context is cast to Activity when the screen is started, so a non-Activity context throws
		// ClassCastException.
		if (context == null) {
			return;
		}
		Intent intent = new Intent(context, SelectContactActivity.class);

		if (configParams != null && configParams.size() > 0) {
			for (ChatConfigParams par : configParams) {
				if (par.getName().equalsIgnoreCase("moduleType") && par.getName().equalsIgnoreCase("SINGLE")) {
					break;
				}
			}
		}

		intent.putExtra("pageTitle", new String[] { context.getString(R.string.contact) });
		intent.putExtra("fragmentFullName", new String[] { Constant.TAG_LOCAL_GROUP_FRAGMENT_FULL_NAME,
				Constant.TAG_CONTACT_FRAGMENT_FULL_NAME });

		intent.putExtra("pageTitle", new String[] { context.getString(R.string.local_group),
				context.getString(R.string.contact) });
		// Allows one pick, no parent entries, and turns on the selectMyself and addMySelf flags.
		// The result returns under the fixed request code 3001.
		intent.putExtra("selectParent", false);
		intent.putExtra("selectNumsLimit", 1);
		intent.putExtra("selectMyself", true);
		intent.putExtra("addMySelf", true);

		((Activity) context).startActivityForResult(intent, 3001);
	}

	public void sendLuckyMoney(Context context, List<ChatConfigParams> configParams, ITBActivityInfo activityInfo) {
		// The network check runs before activityInfo is read, so an offline user gets a short
		// toast and no screen opens.
		boolean isNetWorkAvailable = NetworkUtils.checkNet(VPClient.getInstance().getApplicationContext());
		if (!isNetWorkAvailable) {
			Toast.makeText(context, VPClient.getInstance().getApplicationContext().getString(R.string.request_nonetwork), Toast.LENGTH_SHORT)
					.show();
			return;
		}

		Log.i(TAG, "send lm:" + activityInfo.getModuleType());
		// Maps the module type to the code passed to the lucky-money screen: "GROUP" gives 2,
		// "SINGLE" gives 1, and anything else, including null, gives 0. Calling equals on the
		// literal keeps a null module type from throwing.
		int luckymoneyType = 0;
		if ("GROUP".equals(activityInfo.getModuleType())) {
			luckymoneyType = 2;
		} else if ("SINGLE".equals(activityInfo.getModuleType())) {
			luckymoneyType = 1;
		} else {
			luckymoneyType = 0;// 暂未处理未其他类型
		}

		// context must be an Activity; the result returns under the fixed request code 6666.
		IntentManager.LuckyMoneyManager.intentToLuckyMoneySendActivity((Activity) context, activityInfo.getId(), luckymoneyType,
				6666);

	}

	public void sendGift(Context context, List<ChatConfigParams> configParams, ITBActivityInfo activityInfo) {
		// Connectivity is checked before the null check on activityInfo, so offline callers see
		// the toast even when activityInfo is null.
		if (!NetworkUtils.checkNet(VPClient.getInstance().getApplicationContext().getApplicationContext())) {
			Toast.makeText(context, VPClient.getInstance().getApplicationContext().getString(R.string.request_nonetwork), Toast.LENGTH_SHORT).show();
			return;
		}

		if (activityInfo == null) {
			Log.e(TAG, "activityInfo is null");
			return;
		}
		Intent intent = new Intent(context, GiftChooseActivity.class);
		// GiftChooseActivity gets the chat's module type and id under "module_type" and "id". The
		// result returns under 6665.
		intent.putExtra("module_type", activityInfo.getModuleType());
		intent.putExtra("id", activityInfo.getId());

		((Activity) context).startActivityForResult(intent, 6665);
	}

	public void sendEmail(Activity activity, int requestCode) {
		if (activity == null || requestCode <= 0) {
			return;
		}

		// Uses the same three tabs as shareToApp (organization, local groups, contacts) but sets
		// no selectNumsLimit, so the picker falls back on its own default.
		Intent intent = new Intent(activity, SelectContactActivity.class);
		intent.putExtra("selectParent", false);

		intent.putExtra("pageTitle", new String[] { activity.getString(R.string.organizational_structure),
				activity.getString(R.string.local_group), activity.getString(R.string.contact) });
		intent.putExtra("fragmentFullName", new String[] { Constant.TAG_ORG_FRAGMENT_FULL_NAME,
				Constant.TAG_LOCAL_GROUP_FRAGMENT_FULL_NAME, Constant.TAG_CONTACT_FRAGMENT_FULL_NAME });
		activity.startActivityForResult(intent, requestCode);

	}

	/**
	 * 根据用户Id 添加成员
	 * 
	 * @param activity
	 * @param userId
	 * @param requestCode
	 */
	public void addFriends(Activity activity, long userId, int requestCode) {
		if (activity == null || userId <= 0 || requestCode <= 0) {
			return;
		}
		// The single id goes out as a one-element long array under "USER", the same key that
		// getSelectedItem fills from existing members.
		long[] userIds = new long[] { userId };
		Intent intent = new Intent(activity, SelectContactActivity.class);
		intent.putExtra("pageTitle", new String[] { activity.getString(R.string.local_group),
				activity.getString(R.string.contact) });
		intent.putExtra("fragmentFullName", new String[] { Constant.TAG_LOCAL_GROUP_FRAGMENT_FULL_NAME,
				Constant.TAG_CONTACT_FRAGMENT_FULL_NAME });

		intent.putExtra("selectParent", false);

		// Passes -1 as the limit, unlike the 1 that sendCard and shareToApp pass.
		intent.putExtra("selectNumsLimit", -1);

		intent.putExtra("USER", userIds);

		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 转发
	 * 
	 * @param activity
	 * @param requestCode
	 */
	public void forwardMsg(Activity activity, int requestCode) {
		if (activity == null || requestCode <= 0) {
			return;
		}

		// ForwardActivity gets no extras. shareMsg starts the same screen in the same way, so only
		// the request code tells the two results apart in onActivityResult.
		Intent intent = new Intent(activity, ForwardActivity.class);
		activity.startActivityForResult(intent, requestCode);
	}

	public void shareMsg(Activity activity, int requestCode) {

		if (activity == null || requestCode <= 0) {
			return;
		}

		Intent intent = new Intent(activity, ForwardActivity.class);

		activity.startActivityForResult(intent, requestCode);

	}

	/**
	 * 分享
	 * 
	 * @param activity
	 * @param requestCode
	 */
	public void shareToApp(Activity activity, int requestCode) {
		if (activity == null || requestCode <= 0) {
			return;
		}
		Intent intent = new Intent(activity, SelectContactActivity.class);

		intent.putExtra("selectParent", false);
		intent.putExtra("pageTitle", new String[] { activity.getString(R.string.organizational_structure),
				activity.getString(R.string.local_group), activity.getString(R.string.contact) });
		intent.putExtra("fragmentFullName", new String[] { Constant.TAG_ORG_FRAGMENT_FULL_NAME,
				Constant.TAG_LOCAL_GROUP_FRAGMENT_FULL_NAME, Constant.TAG_CONTACT_FRAGMENT_FULL_NAME });
		intent.putExtra("selectNumsLimit", 1);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 删除消息记录
	 * 
	 * @param mpSvrMsgHis
	 */
	public void deleteServiceNoMsg(MpSvrMsgHis mpSvrMsgHis) {
		// A null record is ignored; otherwise it goes to DAOUtils.deleteEntity.
		if (mpSvrMsgHis != null) {
			DAOUtils.deleteEntity(mpSvrMsgHis);
		}
	}

	// 创建群
	/**
	 * 
	 * @param activity
	 * @param optionView
	 * @param requestCode
	 * @param selectParent
	 *            true:选父级标签 false：选子级标签
	 */
	public void createGroup(Activity activity, View optionView, int requestCode, boolean selectParent) {
		if (activity == null || optionView == null || requestCode <= 0) {
			return;
		}
		Intent intent = new Intent(activity, SelectContactActivity.class);
		// Same branching as the view-based overload above, but the caller chooses selectParent
		// instead of it always being true.
		intent.putExtra("selectParent", selectParent);
		if (optionView.getId() == R.id.tv_personal_group_chat) {
			String groupType = "PERSONAL";
			intent.putExtra("groupType", groupType);
			intent.putExtra("pageTitle", new String[] { activity.getString(R.string.local_group),
					activity.getString(R.string.contact) });
			intent.putExtra("fragmentFullName", new String[] { Constant.TAG_LOCAL_GROUP_FRAGMENT_FULL_NAME,
					Constant.TAG_CONTACT_FRAGMENT_FULL_NAME });
		} else if (optionView.getId() == R.id.tv_company_group_chat) {
			String groupType = "ORG";
			intent.putExtra("groupType", groupType);
			intent.putExtra("pageTitle", new String[] { activity.getString(R.string.organizational_structure) });
			intent.putExtra("fragmentFullName", new String[] { Constant.TAG_ORG_FRAGMENT_FULL_NAME });
		}

		activity.startActivityForResult(intent, requestCode);
	}

	// 创建群
	/**
	 * 
	 * @param activity
	 * @param moduleName
	 * @param requestCode
	 * @param selectParent
	 *            true:选父级标签 false：选子级标签
	 */
	public void createGroup(Activity activity, String moduleName, int requestCode, boolean selectParent) {
		// As in the other name-based overload, a request code of zero passes this guard.
		if (activity == null || TextUtils.isEmpty(moduleName) || requestCode < 0) {
			return;
		}
		Intent intent = new Intent(activity, SelectContactActivity.class);
		intent.putExtra("selectParent", selectParent);
		if (activity.getString(R.string.company_group_chat).equalsIgnoreCase(moduleName)) {
			String groupType = "ORG";
			intent.putExtra("groupType", groupType);
			intent.putExtra("pageTitle", new String[] { activity.getString(R.string.organizational_structure) });
			intent.putExtra("fragmentFullName", new String[] { Constant.TAG_ORG_FRAGMENT_FULL_NAME });
		} else if (activity.getString(R.string.personal_group_chat).equalsIgnoreCase(moduleName)) {
			String groupType = "PERSONAL";
			intent.putExtra("groupType", groupType);
			intent.putExtra("pageTitle", new String[] { activity.getString(R.string.local_group),
					activity.getString(R.string.contact) });
			intent.putExtra("fragmentFullName", new String[] { Constant.TAG_LOCAL_GROUP_FRAGMENT_FULL_NAME,
					Constant.TAG_CONTACT_FRAGMENT_FULL_NAME });
		}

		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 添加群成员
	 * 
	 * @param activity
	 * @param moduleName
	 * @param requestCode
	 * @param existMembers
	 * @param selectParent
	 */
	public void addMembers(Activity activity, String moduleName, int requestCode, List<MpGroupMembers> existMembers, long orgId, boolean selectParent) {
		// A missing activity, an empty module name or a non-positive request code launches
		// nothing.
		if (TextUtils.isEmpty(moduleName) || activity == null || requestCode <= 0) {
			return;
		}
		Intent intent = new Intent(activity, SelectContactActivity.class);
		intent.getIntExtra("selectNumsLimit", 0);
		// The module name is compared case-sensitively here, while getSelectedItem ignores case.
		// So "org" would get ORG id arrays written but no tab extras.
		if (moduleName.equals("PERSONAL")) {
			intent.putExtra("selectParent", selectParent);
			intent.putExtra("pageTitle", new String[] { activity.getString(R.string.local_group),
					activity.getString(R.string.contact) });
			intent.putExtra("fragmentFullName", new String[] { Constant.TAG_LOCAL_GROUP_FRAGMENT_FULL_NAME,
					Constant.TAG_CONTACT_FRAGMENT_FULL_NAME });
		} else if (moduleName.equals("ORG")) {
			// orgId is sent only when it is positive; otherwise the intent carries no "orgId"
			// extra at all.
			if (orgId > 0) {
				intent.putExtra("orgId", orgId);
			}
			intent.putExtra("selectParent", selectParent);
			intent.putExtra("groupType", "ORG");
			intent.putExtra("pageTitle", new String[] { activity.getString(R.string.organizational_structure) });
			intent.putExtra("fragmentFullName", new String[] { Constant.TAG_ORG_FRAGMENT_FULL_NAME });
		} else if (moduleName.equals("MEETING")) {
			// MEETING forces selectParent to false whatever argument was given. It sets the
			// MEETING flag and shows contacts first, then the meeting organization fragment.
			intent.putExtra("MEETING", true);
			intent.putExtra("selectParent", false);
			intent.putExtra("groupType", "ORG");
			intent.putExtra("pageTitle", new String[] { activity.getString(R.string.contact),
					activity.getString(R.string.organizational_structure) });
			intent.putExtra("fragmentFullName", new String[] { Constant.TAG_CONTACT_FRAGMENT_FULL_NAME,
					Constant.TAG_ORG_FRAGMENT_FULL_NAME_MEETING });
		}
		// getSelectedItem returns the same Intent when given a non-null one, so reassigning it
		// keeps every extra already set.
		intent = getSelectedItem(intent, moduleName, existMembers);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 添加群成员
	 * 
	 * @param activity
	 * @param moduleName
	 * @param requestCode
	 * @param existMembers
	 */
	public void addMembers(Activity activity, String moduleName, int requestCode, List<MpGroupMembers> existMembers, long orgId) {
		if (moduleName == null || moduleName.equals("") || activity == null || requestCode <= 0) {
			return;
		}
		Intent intent = new Intent(activity, SelectContactActivity.class);
		boolean selectParent = false;
		int selectNumsLimit = intent.getIntExtra("selectNumsLimit", 0);
		if (moduleName.equals("PERSONAL")) {
			// Reading the fresh intent gives the default false. For PERSONAL no selectParent extra
			// is written, so the picker applies its own default.
			selectParent = intent.getBooleanExtra("selectParent", false);
			intent.putExtra("pageTitle", new String[] { activity.getString(R.string.local_group),
					activity.getString(R.string.contact) });
			intent.putExtra("fragmentFullName", new String[] { Constant.TAG_LOCAL_GROUP_FRAGMENT_FULL_NAME,
					Constant.TAG_CONTACT_FRAGMENT_FULL_NAME });
		} else if (moduleName.equals("ORG")) {
			if (orgId > 0) {
				intent.putExtra("orgId", orgId);
			}
			// In this overload ORG always allows parent entries to be picked.
			selectParent = true;
			intent.putExtra("selectParent", selectParent);
			intent.putExtra("groupType", "ORG");
			intent.putExtra("pageTitle", new String[] { activity.getString(R.string.organizational_structure) });
			intent.putExtra("fragmentFullName", new String[] { Constant.TAG_ORG_FRAGMENT_FULL_NAME });
		} else if (moduleName.equals("MEETING")) {
			intent.putExtra("MEETING", true);
			selectParent = false;
			intent.putExtra("selectParent", selectParent);
			intent.putExtra("groupType", "ORG");
			intent.putExtra("pageTitle", new String[] { activity.getString(R.string.contact),
					activity.getString(R.string.organizational_structure) });
			intent.putExtra("fragmentFullName", new String[] { Constant.TAG_CONTACT_FRAGMENT_FULL_NAME,
					Constant.TAG_ORG_FRAGMENT_FULL_NAME_MEETING });
		}
		intent = getSelectedItem(intent, moduleName, existMembers);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 将已有成员的ID写入intent
	 * 
	 * @param intent
	 * @param moduleName
	 * @param existMembers
	 * 
	 */
	public Intent getSelectedItem(Intent intent, String moduleName, List<MpGroupMembers> existMembers) {
		// A null intent is replaced by a bare Intent with no target component.
		intent = intent == null ? new Intent() : intent;
		// A null list returns the intent unchanged, with no id arrays added.
		if (existMembers == null || existMembers.size() < 0) {
			return intent;
		}
		List<Long> userIds = new ArrayList<Long>();
		List<Long> deptIds = new ArrayList<Long>();
		List<Long> empIds = new ArrayList<Long>();

		for (int i = 0; i < existMembers.size(); i++) {
			MpGroupMembers mpGroupMember = existMembers.get(i);
			// moduleName must be non-null here, which the calling methods ensure with their
			// guards.
			if (moduleName.equalsIgnoreCase("PERSONAL")) {
				if (mpGroupMember.sourceCode != null && mpGroupMember.sourceCode.equals("USER")) {
					long userId = Long.valueOf(mpGroupMember.sourceId);
					if (userId > 0) {
						userIds.add(userId);
					}
				}
			} else if (moduleName.equalsIgnoreCase("ORG")) {
				// In ORG mode a "USER" member counts as an employee and goes to EMP, and a "DEPT"
				// member goes to DEPT. For example, members (USER, 12), (DEPT, 5) and (USER, 0)
				// give EMP [12] and DEPT [5]. The 0 is dropped because only positive ids are kept.
				if (mpGroupMember.sourceCode != null && mpGroupMember.sourceCode.equals("USER")) {// 员工ID
					long empId = Long.valueOf(mpGroupMember.sourceId);
					if (empId > 0) {
						empIds.add(empId);
					}
				} else if (mpGroupMember.sourceCode != null && mpGroupMember.sourceCode.equals("DEPT")) {
					long deptId = Long.valueOf(mpGroupMember.sourceId);
					if (deptId > 0) {
						deptIds.add(deptId);
					}
				}
			} else if (moduleName.equalsIgnoreCase("MEETING")) {
				// MEETING takes every member with a non-null source code, department or user, and
				// puts its id in the USER list.
				if (mpGroupMember.sourceCode != null) {
					long userId = Long.valueOf(mpGroupMember.sourceId);
					if (userId > 0) {
						userIds.add(userId);
					}
				}
			}

		}
		// Each key is written only when its list holds ids. The picker then sees a missing key
		// rather than an empty array.
		if (userIds.size() > 0) {
			long[] users = new long[userIds.size()];
			for (int i = 0; i < userIds.size(); i++) {
				users[i] = userIds.get(i);
			}
			intent.putExtra("USER", users);
		}
		if (deptIds.size() > 0) {
			long[] depts = new long[deptIds.size()];
			for (int i = 0; i < deptIds.size(); i++) {
				depts[i] = deptIds.get(i);
			}
			intent.putExtra("DEPT", depts);
		}
		if (empIds.size() > 0) {
			long[] emps = new long[empIds.size()];
			for (int i = 0; i < empIds.size(); i++) {
				emps[i] = empIds.get(i);
			}
			intent.putExtra("EMP", emps);
		}
		return intent;
	}

	public void addMeetingMembers(Activity activity, String moduleName, int requestCode, List<MpGroupMembers> existMembers, long orgId) {
		if (moduleName == null || moduleName.equals("") || activity == null || requestCode <= 0) {
			return;
		}
		// Targets MeetingSelectContactActivity with the plain organization fragment. A module name
		// other than "MEETING" gets no tab extras, but getSelectedItem still runs on it.
		Intent intent = new Intent(activity, MeetingSelectContactActivity.class);
		boolean selectParent = false;
		int selectNumsLimit = intent.getIntExtra("selectNumsLimit", 0);
		if (moduleName.equals("MEETING")) {
			intent.putExtra("MEETING", true);
			selectParent = false;
			intent.putExtra("selectParent", selectParent);
			intent.putExtra("groupType", "ORG");
			intent.putExtra("pageTitle", new String[] { activity.getString(R.string.contact),
					activity.getString(R.string.organizational_structure) });
			intent.putExtra("fragmentFullName", new String[] { Constant.TAG_CONTACT_FRAGMENT_FULL_NAME,
					Constant.TAG_ORG_FRAGMENT_FULL_NAME });
		}
		intent = getSelectedItem(intent, moduleName, existMembers);
		activity.startActivityForResult(intent, requestCode);
	}

	public void createGroup(Activity activity, int requestCode) {
	}

}
