/*
 * Keeps per-contact pin and do-not-disturb flags as MpMsgConfig records. The records are cached in
 * a map keyed by contact type and id joined with an underscore, for example "GROUP_1024". The two
 * getters read the cache first; on a miss they query the MpMsgConfig table by CLIENT_ID and cache
 * only records that are found. The two updaters look up or build a record, set one flag, cache it
 * and queue it with DBSyncHandler. When an updater builds a new record, it fills the other flag by
 * calling the opposite getter.
 */
package com.dorlaria.chat.manager;

import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpConversationHis;
import com.dorlaria.beans.gen.MpGroupPreference;
import com.dorlaria.beans.gen.MpMsgConfig;
import com.dorlaria.chat.util.DbOperationUtils;
import com.dorlaria.db.DAOUtils;
import com.dorlaria.db.DBSyncHandler;
import com.dorlaria.utils.StringUtils;

import java.sql.SQLException;
import java.util.HashMap;

public class MsgConfigManager {
	/**
	 * Filled by both getters on a database hit and by both updaters. Nothing here removes an
	 * entry, so a cached record is returned without reading the database again.
	 */
	private HashMap<String, MpMsgConfig> map = new HashMap<String, MpMsgConfig>();

	// 判断是否置顶
	public boolean getIsTop(long contactId, String contactType) {
		boolean istop = false;
		// A zero id or a null type returns false without touching the cache or the database.
		if (contactId == 0 || contactType == null) {
			return istop;
		}
		String clientId = contactType + "_" + contactId;
		if(map.containsKey(clientId) && map.get(clientId) != null){
			// a. 在内存中找到群组的配置信息
			MpMsgConfig mpMsgConfig = map.get(clientId);
			if (mpMsgConfig.isTop != null && mpMsgConfig.isTop.equals("Y")) {
				istop = true;
			}
		}else{
			// b. 从数据库读取群组的配置信息
			try {
				// A database miss leaves the cache untouched, so each later call for the same
				// contact queries again. Query errors are printed and the result stays false.
				MpMsgConfig config = VPClient.getDao(MpMsgConfig.class).
				                     queryBuilder().where().eq("CLIENT_ID", clientId).queryForFirst();
				if (config != null) {
					if (config.isTop != null && config.isTop.equals("Y")) {
						istop = true;
					}
					map.put(clientId, config);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return istop;
	}

	public boolean getIsSilence(long contactId, String contactType) {
		boolean issilence = false;
		if (StringUtils.isNullOrEmpty(contactType)) {
			return issilence;
		}
		if (contactId == 0 || contactId == 0 || contactType == null) {
			return issilence;
		}
		String clientId = contactType + "_" + contactId;
		if (map.containsKey(clientId) && map.get(clientId) != null) {
			// a. 在内存中找到群组的配置信息
			MpMsgConfig mpMsgConfig = map.get(clientId);
			if (mpMsgConfig.banNotice != null && mpMsgConfig.banNotice.equals("Y")) {
				issilence = true;
			}
		} else {
			// For groups, the user's IS_SILENCE group preference decides first. The stored record
			// decides only when no preference row exists.
			if (contactType.equals("GROUP")) {
				/** 同步群设置 **/
				MpGroupPreference bestoreValue = DbOperationUtils.getMpGroupPreference(contactId, "IS_SILENCE", VPClient.getUserId());
				if (bestoreValue != null && bestoreValue.preferenceValue != null && bestoreValue.preferenceValue.equals("Y")) {
					issilence = true;
				} else {
					issilence = false;
				}
				try {
					MpMsgConfig config = VPClient.getDao(MpMsgConfig.class).queryBuilder()
							.where().eq("CLIENT_ID", clientId).queryForFirst();
					if (config != null) {
						if (bestoreValue == null) {
							if (!StringUtils.isNullOrEmpty(config.banNotice) && config.banNotice.equalsIgnoreCase("Y")) {
								issilence = true;
							} else {
								issilence = false;
							}
						} else {
							// When preference and record disagree, for example preference "Y" and
							// record "N", the record is rewritten to "Y" and saved. An empty
							// banNotice on either side skips the save, but the cached copy is
							// still set to the preference result.
							if (!StringUtils.isNullOrEmpty(config.banNotice) && !StringUtils.isNullOrEmpty(bestoreValue.preferenceValue)
									&& !bestoreValue.preferenceValue.equalsIgnoreCase(config.banNotice)) {
								config.banNotice = issilence ? "Y" : "N";
								DAOUtils.saveEntity(config, 2);
							}
							config.banNotice = issilence ? "Y" : "N";
						}
						// With no stored record, the result comes from the preference alone and
						// nothing is cached, so the preference is read again on the next call.
						map.put(clientId, config);
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			} else {
				// b. 从数据库读取免打扰信息
				try {
					MpMsgConfig config = VPClient.getDao(MpMsgConfig.class).
							queryBuilder().where().eq("CLIENT_ID", clientId).queryForFirst();
					if (config != null) {
						if (config.banNotice != null && config.banNotice.equals("Y")) {
							issilence = true;
						}
						map.put(clientId, config);
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return issilence;
	}
	
	public void updateContactTop(long contactId, String contactType, boolean istop){
		updateContactTop(contactId, contactType, istop, null);
	}

	public void updateContactTop(long contactId, String contactType, boolean istop, MpConversationHis his){
		if (contactType == null || contactId == 0) {
			return;
		}
		String clientId = contactType + "_" + contactId;
		if (map == null) {
			map = new HashMap<String, MpMsgConfig>();
		}
		MpMsgConfig config = null;
		// A cached record is reused only when its isTop is exactly "N". Otherwise config stays
		// null and a fresh record is built below, which replaces the cached entry.
		if (map.containsKey(clientId) && map.get(clientId) != null) {// 缓存中有配置
			if (map.get(clientId).isTop != null && map.get(clientId).isTop.equals("N")) {
				config = map.get(clientId);
			}
		} else {
			try {// 缓存中没配置，直接从DB获取
				config = VPClient.getDao(MpMsgConfig.class).queryBuilder().where().eq("CLIENT_ID", clientId).queryForFirst();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		if (config == null) {// 缓存和DB都没有的话，直接在DB中新建一条配置
			config = new MpMsgConfig();
			config.clientId = clientId;
			config.contactId = contactId;
			config.contactType = contactType;
			// Silence is looked up before this record is cached, so the getter may itself query
			// and cache a record that is then replaced by this one.
			config.banNotice = (getIsSilence(contactId, contactType) ? "Y" : "N");
		}
		config.isTop = (istop ? "Y" : "N");
		map.put(clientId, config);
		// The write is queued with code 8 rather than done here.
		DBSyncHandler.push(8, config);

		// A caller that already holds the history row passes it to skip the lookup by type and id.
		// If no row exists, only the config is updated.
		if (his == null) {
			his = DbOperationUtils.getMpConversationHisByCId(contactType, contactId);
		}
		if (his != null) {
			his.isTop = istop ? "Y" : "N";
			DBSyncHandler.push(8, his);
		}
	}

	// 该方法只修改免打扰信息
	public void updateContactSilence(long contactId, String contactType, boolean priority) {
		if (contactType == null || contactId == 0) {
			return;
		}

		String clientId = contactType + "_" + contactId;
		if (map == null) {
			map = new HashMap<String, MpMsgConfig>();
		}
		MpMsgConfig config = null;
		// Here a cached record is reused whenever its banNotice is set. Otherwise a new one is
		// built, with isTop taken from getIsTop.
		if (map.containsKey(clientId) && map.get(clientId) != null) {
			if (map.get(clientId).banNotice != null) {
				config = map.get(clientId);
			}
		} else {
			try {
				config = VPClient.getDao(MpMsgConfig.class).queryBuilder().where().eq("CLIENT_ID", clientId).queryForFirst();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		if (config == null) {
			config = new MpMsgConfig();
			config.clientId = clientId;
			config.contactId = contactId;
			config.contactType = contactType;
			config.isTop = (getIsTop(contactId, contactType)?"Y":"N");
		}
		config.banNotice = (priority?"Y":"N");
		map.put(clientId, config);
		DBSyncHandler.push(8, config);
	}
}
