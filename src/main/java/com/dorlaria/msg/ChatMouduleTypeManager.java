/*
 * Keeps a registry of chat message modules and routes each per-module question to the right one.
 * Entries are built from the "module_type" XML definitions, or added later through addMoudule: the
 * named class is created by reflection and initialised with its config params. Every lookup walks
 * itemConfig in order and uses the first entry that matches. Most lookups match on the name the
 * module itself reports. The list-based methods instead match on the runtime class name of a
 * list's first element. When nothing matches, a lookup returns null, 0 or "" rather than throwing.
 */
package com.dorlaria.msg;

import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.chat.bean.ChatConfigParams;
import com.dorlaria.chat.bean.ModuleTypeBean;
import com.dorlaria.chat.interfaces.IMsgMouduleTypeDetail;
import com.dorlaria.chat.util.ModuleTypePullUtil;
import com.dorlaria.utils.LogUtils;
import com.dorlaria.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ChatMouduleTypeManager{
	/**
	 * Registered entries in the order they were added; because each type string is replaced on
	 * add, a type normally appears once, and lookups stop at the first hit.
	 */
	private List<ModuleConfigItem> itemConfig = new ArrayList<>();
	
	/**
	 * Construction reads the XML through VPClient's application context, so that client must
	 * already be set up when a manager is created.
	 */
	public ChatMouduleTypeManager(){
		initDefaultType();
	}

	/**
	 * Replaces the whole list, so calling this again drops any modules added by hand since the
	 * last load; a null or empty XML result leaves the registry empty.
	 */
	public void initDefaultType(){
		itemConfig = new ArrayList<>();
		List<ModuleTypeBean> list = new ModuleTypePullUtil().getModuleTypeDataFromXml(VPClient.getInstance().getApplicationContext(), "module_type");
		if(list != null && list.size() > 0){
			for(int i = 0; i < list.size(); i++){
				ModuleTypeBean bean = list.get(i);
				addMoudule(bean.getType(), bean.getClassName(), bean.getConfigParams());
			}
		}
	}

	public void addMoudule(String moduleType, String clzName, List<ChatConfigParams> configParams){
		// An empty type string is still accepted here; only a null type or an empty class name is
		// logged and ignored.
		if(TextUtils.isEmpty(clzName) || moduleType == null){
			LogUtils.e("ChatMouduleTypeManager.addMoudule params type("+ moduleType +") or clzName("+ clzName +") is empty");
			return;
		}

		if(itemConfig == null){
			itemConfig = new ArrayList<ModuleConfigItem>();
		}

		// Removes every entry already holding this type string; the i-- undoes the loop increment
		// so the element shifted into slot i is checked too (matches at 1 and 2: remove 1, i back
		// to 0, then 1 again, remove it).
		for(int i = 0; i < itemConfig.size(); i++){
			if(itemConfig.get(i).getMouduleType().equals(moduleType)){
				itemConfig.remove(i);
				i--;
			}
		}

		ModuleConfigItem mci = new ModuleConfigItem();
		try {
			// The class needs a public no-argument constructor and must implement
			// IMsgMouduleTypeDetail. If creation, the cast or init fails, the error is only
			// printed. The old entry for this type was already removed above, so the type ends up
			// unregistered.
			IMsgMouduleTypeDetail cacheItem = (IMsgMouduleTypeDetail) Class.forName(clzName).newInstance();
			cacheItem.init(configParams);
			mci.setCacheItem(cacheItem);
			mci.setModuleType(moduleType);
			// The entry is added only after init has returned without an exception.
			itemConfig.add(mci);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Class getMouduleClass(String moduleTypeName) {
		if(moduleTypeName == null || itemConfig == null || itemConfig.size() == 0){return null;}

		Class clz = null;
		for (ModuleConfigItem config : itemConfig) {
			if(config.getCacheItem().getMouduleTypeName().equals(moduleTypeName)){
				clz = config.getCacheItem().getMouduleTypeClass();
				break;
			}
		}

		return clz;
	}

	/**
	 * Returns an array the same length as the input, slot for slot; slot i stays null when list i
	 * is null or empty or no module claims it. The module is picked by the runtime class name of
	 * the first element, so a mixed list goes wholly to the module of element 0. For example,
	 * lists [FooMsg list, empty] give [Foo module result, null].
	 */
	public LongSparseArray[] getConversationLastestMsg(List... contactLists){
		if(contactLists == null ||  contactLists.length == 0 || itemConfig == null || itemConfig.size() == 0){return null;}
		LongSparseArray[] msgList = new LongSparseArray[contactLists.length];
		List tempList = null;
		for (int i = 0; i < contactLists.length; i++) {
			tempList = contactLists[i];
			if(tempList == null || tempList.size() == 0){continue;}
			Class clz1 = tempList.get(0).getClass();
			String clzName = clz1.getName();
			for (ModuleConfigItem config : itemConfig) {
				if(config.getCacheItem().getMouduleTypeClassName().equals(clzName)){
					msgList[i] = config.getCacheItem().getConversationLastestMsg(tempList);
					break;
				}
			}
		}

		return msgList;
	}

	/**
	 * The module for slot i is picked by the moduleType field of the first value in
	 * msgListArray[i]. localIds is read in parallel by the same index i.
	 */
	public LongSparseArray[] getNoticicationLastestMsg(LongSparseArray[] localIds, LongSparseArray<? extends AbstractMsgHis> ... msgListArray){
		if(msgListArray == null || msgListArray.length == 0 || localIds == null || localIds.length == 0 || itemConfig == null || itemConfig.size() == 0){return null;}
		LongSparseArray[] msgList = new LongSparseArray[msgListArray.length];
		LongSparseArray tempArray = null;
		for (int i = 0; i < msgListArray.length; i++) {
			tempArray = msgListArray[i];
			if(tempArray == null || tempArray.size() == 0){continue;}
			String modulTypeName = ((AbstractMsgHis)tempArray.valueAt(0)).moduleType;
			// Drops entries whose key is not present in localIds
			for (int j = msgListArray[i].size() - 1; j >= 0; j--) {
				// The caller's arrays are pruned in place before delegation; going from the last
				// index down means removeAt only shifts entries already checked. Keys {5, 9} with
				// only 9 in localIds[i] leave just 9 for the module.
				if(localIds[i].get(msgListArray[i].keyAt(j)) == null){
					msgListArray[i].removeAt(j);
				}
			}
			for (ModuleConfigItem config : itemConfig) {
				if(config.getCacheItem().getMouduleTypeName().equals(modulTypeName)){
					msgList[i] = config.getCacheItem().getNoticicationLastestMsg(msgListArray[i]);
					break;
				}
			}
		}

		return msgList;
	}

	/**
	 * Same slot-for-slot dispatch by the first element's class name as getConversationLastestMsg,
	 * delegating to the module's getNoticeMsgArrays.
	 */
	public LongSparseArray[] getNoticeMsgArrays(List<? extends AbstractMsgHis>[] msgListArray){
		if(msgListArray == null ||  msgListArray.length == 0 || itemConfig == null || itemConfig.size() == 0){return null;}
		LongSparseArray[] msgList = new LongSparseArray[msgListArray.length];
		List tempList = null;
		for (int i = 0; i < msgListArray.length; i++) {
			tempList = msgListArray[i];
			if(tempList == null || tempList.size() == 0){continue;}
			Class clz1 = tempList.get(0).getClass();
			String clzName = clz1.getName();
			for (ModuleConfigItem config : itemConfig) {
				if(config.getCacheItem().getMouduleTypeClassName().equals(clzName)){
					msgList[i] = config.getCacheItem().getNoticeMsgArrays(tempList);
					break;
				}
			}
		}
		return msgList;
	}

	/**
	 * Reverse lookup: maps a message class name to the type name of the module that reports that
	 * class.
	 */
	public String getMouduleName(String clzName) {
		if(clzName == null || clzName.equals("")  || itemConfig == null || itemConfig.size() == 0){return null;}

		String sign = null;
		for (ModuleConfigItem config : itemConfig) {
			if(config.getCacheItem().getMouduleTypeClassName().equals(clzName)){
				sign = config.getCacheItem().getMouduleTypeName();
				break;
			}
		}
		return sign;
	}

	/**
	 * Empty or null names return null without searching; otherwise returns the table name the
	 * matching module reports.
	 */
	public String getMouduleTypeTableName(String moduleType) {
		if(moduleType == null || moduleType.equals("")  || itemConfig == null || itemConfig.size() == 0){return null;}

		String tableName = null;
		for (ModuleConfigItem config : itemConfig) {
			if(config.getCacheItem().getMouduleTypeName().equals(moduleType)){
				tableName = config.getCacheItem().getMouduleTypeTableName();
				break;
			}
		}

		return tableName;
	}

	/**
	 * Gets an instance of the message bean class for the module type
	 */
	public AbstractMsgHis getMsgHisBeanClass(String moduleTypeName) {
		if(moduleTypeName == null || moduleTypeName.equals("")  || itemConfig == null || itemConfig.size() == 0){return null;}

		AbstractMsgHis msgBean = null;
		for (ModuleConfigItem config : itemConfig) {
			if(config.getCacheItem().getMouduleTypeName().equals(moduleTypeName)){
				msgBean = config.getCacheItem().getMsgHisBeanClass();
				break;
			}
		}
		return msgBean;
	}

	/**
	 * Returns 0 both for invalid input and when no module matches msg.moduleType, so callers
	 * cannot tell these cases apart.
	 */
	public long getContactId(AbstractMsgHis msg) {
		if(msg == null || msg.moduleType == null || itemConfig == null || itemConfig.size() == 0){return 0;}
		long contactId = 0;

		for (ModuleConfigItem config : itemConfig) {
			if(config.getCacheItem().getMouduleTypeName().equals(msg.moduleType)){
				contactId = config.getCacheItem().getContactId(msg);
				break;
			}
		}
		return contactId;
	}

	/**
	 * Returns "" instead of null when nothing matches, so the result can be shown directly.
	 */
	public String getNotifyTitle(AbstractMsgHis msg) {
		if(msg == null || msg.moduleType == null || itemConfig == null || itemConfig.size() == 0){return "";}
		String title = "";

		for (ModuleConfigItem config : itemConfig) {
			if(config.getCacheItem().getMouduleTypeName().equals(msg.moduleType)){
				title = config.getCacheItem().getNotifyTitle(msg);
				break;
			}
		}
		return title;
	}

	public String getNotifyContent(AbstractMsgHis msg) {
		if(msg == null || msg.moduleType == null || itemConfig == null || itemConfig.size() == 0){return "";}
		String content = "";

		for (ModuleConfigItem config : itemConfig) {
			if(config.getCacheItem().getMouduleTypeName().equals(msg.moduleType)){
				content = config.getCacheItem().getNotifyContent(msg);
				break;
			}
		}

		return content;
	}

	public String getContactType(AbstractMsgHis msg) {
		if(msg == null || msg.moduleType == null || itemConfig == null || itemConfig.size() == 0){return "";}
		String contactType = "";

		for (ModuleConfigItem config : itemConfig) {
			if(config.getCacheItem().getMouduleTypeName().equals(msg.moduleType)){
				contactType = config.getCacheItem().getContactType(msg);
				break;
			}
		}

		return contactType;
	}

	public Class getActivity(String moduleType) {
		if(moduleType == null || itemConfig == null || moduleType == null || itemConfig.size() == 0){return null;}
		Class activity = null;

		for (ModuleConfigItem config : itemConfig) {
			if(config.getCacheItem().getMouduleTypeName().equals(moduleType)){
				activity = config.getCacheItem().getActivity();
				break;
			}
		}
		return activity;
	}

	/**
	 * A detailId of 0 is treated as absent and yields 0 without asking any module.
	 */
	public long getUnReadCount(long detailId, String moduleType) {
		if(detailId == 0 || TextUtils.isEmpty(moduleType) || itemConfig == null || itemConfig.size() == 0){return 0;}
		long unReadCount = 0;

		for (ModuleConfigItem config : itemConfig) {
			if(config.getCacheItem().getMouduleTypeName().equals(moduleType)){
				unReadCount = config.getCacheItem().getUnReadCount(detailId);
				break;
			}
		}
		return unReadCount;
	}

	public String getToType(String moduleType) {
		if(TextUtils.isEmpty(moduleType) || itemConfig == null || itemConfig.size() == 0){return null;}
		String toType = null;

		for (ModuleConfigItem config : itemConfig) {
			if(config.getCacheItem().getMouduleTypeName().equals(moduleType)){
				toType = config.getCacheItem().getToType();
				break;
			}
		}

		return toType;
	}

	/**
	 * Only the first matching module is notified, and whatever it returns is discarded here.
	 */
	public void broadcastMessage(String moduleType, AbstractMsgHis msg) {
		if(StringUtils.isNullOrEmpty(moduleType) || msg == null || itemConfig == null || itemConfig.size() == 0){return;}

		for (ModuleConfigItem config : itemConfig) {
			if(config.getCacheItem().getMouduleTypeName().equals(moduleType)){
				config.getCacheItem().broadcastMessage(msg);
				break;
			}
		}
	}

	/**
	 * Runs each message through the matching module's broadcastMessage and keeps only the non-null
	 * results. Three messages where the second returns null give a list of two. An unknown type
	 * gives an empty list, while invalid input gives null.
	 */
	public List<? extends AbstractMsgHis> broadcastMessageList(String moduleType, List<? extends AbstractMsgHis> msg) {
		if(StringUtils.isNullOrEmpty(moduleType) || msg == null || msg.size() == 0 || itemConfig == null || itemConfig.size() == 0){return null;}

		List<AbstractMsgHis> msgList = new ArrayList<>();

		for (ModuleConfigItem config : itemConfig) {
			if(config.getCacheItem().getMouduleTypeName().equals(moduleType)){
				for (int i = 0; i < msg.size(); i++) {
					AbstractMsgHis msg1 = config.getCacheItem().broadcastMessage(msg.get(i));
					if(msg1 != null){
						msgList.add(msg1);
					}
				}
				break;
			}
		}

		return msgList;
	}

	/**
	 * Unlike broadcastMessageList, msgList is passed on as is, even when null or empty.
	 */
	public void resetUnReadState(String moduleType, List<? extends AbstractMsgHis> msgList) {
		if(StringUtils.isNullOrEmpty(moduleType) || itemConfig == null || itemConfig.size() == 0){return;}

		for (ModuleConfigItem config : itemConfig) {
			if(config.getCacheItem().getMouduleTypeName().equals(moduleType)){
				config.getCacheItem().resetUnReadState(msgList);
				break;
			}
		}
	}

	
	/**
	 * Pairs the type string given at registration, which addMoudule uses for replacement, with the
	 * module instance that answers every lookup.
	 */
	class ModuleConfigItem{
		protected IMsgMouduleTypeDetail cacheItem;
		protected String moduleType;
		
		public IMsgMouduleTypeDetail getCacheItem() {
			return cacheItem;
		}
		public void setCacheItem(IMsgMouduleTypeDetail cacheItem) {
			this.cacheItem = cacheItem;
		}
		public String getMouduleType() {
			return moduleType;
		}
		public void setModuleType(String moduleType) {
			this.moduleType = moduleType;
		}

	}
}
