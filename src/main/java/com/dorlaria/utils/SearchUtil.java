/*
 * Runs the app's local searches for colleagues, chat messages, groups and public accounts through
 * ORMLite DAOs obtained from VPClient. Contacts and groups use QueryBuilder with bound SelectArg
 * values. Messages use raw SQL over MP_MSG_HIS and MP_GROUP_MSG_HIS, and each row is parsed by
 * column position into a SearchMsgBean. The per-conversation summary goes through dealMsgData,
 * which folds the two directions of one private chat into a single entry. The second searchMsgs
 * overload takes one of those summary beans and lists its matching messages. Public accounts are
 * loaded in full and filtered in memory by name or by CharacterParser.getSelling output. Each
 * search catches its exceptions, prints them and returns whatever list it holds, which is empty
 * when the keyword is empty.
 */
package com.dorlaria.utils;

import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.SearchMsgBean;
import com.dorlaria.beans.gen.MpAppHisV;
import com.dorlaria.beans.gen.MpContactsV;
import com.dorlaria.beans.gen.MpGroups;
import com.dorlaria.beans.gen.MpMsgHis;
import com.dorlaria.contact.utils.CharacterParser;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索相关工具类
 */

public class SearchUtil {

    /**
     * 获取带二级部门结构的名字
     *
     * @param deptName
     * @return
     */
    public static String getTwoDepName(String deptName) {
        // Keeps only the last two path segments, so "a/b/c" becomes "b/c" and "a/b" is returned
        // unchanged; a null name throws NullPointerException here.
        if (deptName.contains("/")) {
            String[] names = deptName.split("/");
            int length = names.length;
            // split drops trailing empty strings, so "a/" yields one element and comes back
            // unchanged, while "/x" yields ["", "x"] and stays "/x".
            if (length > 1) {
                // 如果二级部门存在，则显示二级部门
                deptName = names[length - 2] + "/" + names[length - 1];
            }
        }
        return deptName;
    }

    /**
     * 根据MpContacts表对象的contactPyName或者contactShortName或者contactName查找联系人
     *
     * @param keyword
     * @param limit
     * @return
     */
    public static List<MpContactsV> searchColleages(String keyword, long limit) {
        // Stays empty when the keyword is empty or when the query throws.
        List<MpContactsV> contacts = new ArrayList<MpContactsV>();
        try {
            if (!TextUtils.isEmpty(keyword)) {
                // Limited to at most limit rows and sorted by CONTACT_NAME in descending order.
                QueryBuilder<MpContactsV, Long> builder = VPClient.<MpContactsV, Long>getDao(MpContactsV.class)
                        .queryBuilder().limit(limit)
                        .orderBy("CONTACT_NAME", false);
                // Rows must be USER contacts and must equal the keyword exactly on the pinyin
                // name, the short name or the full name; eq has no wildcard, so partial input
                // finds nothing. Each SelectArg binds the keyword as a parameter instead of
                // pasting it into the SQL.
                Where<MpContactsV, Long> where = builder.where();
                where.and(where.eq("CONTACT_TYPE", "USER"),
                        where.or(where.eq("CONTACT_PY_NAME", new SelectArg(keyword)), where.eq("CONTACT_SHORT_NAME", new SelectArg(keyword)), where.eq("CONTACT_NAME", new SelectArg(keyword))));
                contacts = where.query();
            }
        } catch (Exception e) {
			e.printStackTrace();
        }
        return contacts;
    }

    /**
     * 根据MpContacts表对象的contactPyName或者contactShortName或者contactName查找联系人
     *
     * @param keyword
     * @param currentPage
     * @param pageSize
     * @return
     */
    public static List<MpContactsV> searchColleages(String keyword, int currentPage, long pageSize) {
        List<MpContactsV> contacts = new ArrayList<MpContactsV>();
        try {
            if (!TextUtils.isEmpty(keyword)) {
                // Pages start at 1: currentPage 3 with pageSize 20 gives offset (3 - 1) * 20 = 40.
                // Because pageSize is long, the product is computed in long. The filter that
                // follows is the same as in the limit overload.
                QueryBuilder<MpContactsV, Long> builder = VPClient.<MpContactsV, Long>getDao(MpContactsV.class)
                        .queryBuilder().offset((currentPage - 1) * pageSize).limit(pageSize).orderBy("CONTACT_NAME", false);
                Where<MpContactsV, Long> where = builder.where();
                where.and(where.eq("CONTACT_TYPE", "USER"),
                        where.or(where.eq("CONTACT_PY_NAME", new SelectArg(keyword)), where.eq("CONTACT_SHORT_NAME", new SelectArg(keyword)), where.eq("CONTACT_NAME", new SelectArg(keyword))));
                contacts = where.query();
            }
        } catch (Exception e) {
			e.printStackTrace();
        }

        return contacts;
    }

    /**
     * 根据关键字搜索消息，按会话汇总
     *
     * @param keyword
     * @param limit
     * @return
     */
    public static List<SearchMsgBean> searchMsgs(String keyword, int limit) {
        List<SearchMsgBean> msgs = new ArrayList<>();
        try {
            if (!TextUtils.isEmpty(keyword)) {
                // Wraps the keyword for a substring LIKE match, and the same pattern is bound to
                // each of the three placeholders in turn.
                String pattern = "%" + keyword + "%";

                Dao<MpMsgHis, Long> dao = VPClient.getInstance().getDao(MpMsgHis.class);
                long userId = VPClient.getInstance().getUserId();
                String sql = "";
                // The three SELECTs return private messages not sent by the user, grouped per
                // sender; private messages not sent to the user, grouped per receiver; and group
                // messages, grouped per group. count(*) is the number of hits in each bucket. The
                // union is then ordered by msg_stamp, newest first.
                sql = "select * from (select msg_stamp,from_id,to_id,group_id,module_type,count(*) as messageCount from MP_MSG_HIS "
                        + " where msg_type = 'TEXT' and DISPLAY_TEXT like ? "
                        + "and from_id != " + userId +
                        " group by from_id" +
                        " union " +
                        "select msg_stamp,from_id,to_id,group_id,module_type,count(*) as messageCount from MP_MSG_HIS "
                        + " where msg_type = 'TEXT' and DISPLAY_TEXT like ? "
                        + "and to_id != " + VPClient.getInstance().getUserId() +
                        " group by to_id" +
                        " union " +
                        "select msg_stamp,from_id,to_id,group_id,module_type,count(*) as messageCount from MP_GROUP_MSG_HIS "
                        + " where msg_type = 'TEXT' and DISPLAY_TEXT like ?"
                        + " group by group_id" +
                        ") order by msg_stamp desc";
                // A limit of zero or less leaves the result unbounded; otherwise " limit 0,N"
                // keeps the first N rows of the sorted union.
                if (limit > 0) {
                    sql += " limit 0," + limit;
                }

                GenericRawResults<String[]> results = dao.queryRaw(sql, pattern, pattern, pattern);
                List<String[]> data = results.getResults();
				// Columns come back in select order: stamp, from, to, group, module type, count.
				// An empty cell leaves the bean field at its default, and a non-numeric cell
				// throws, which ends the loop inside the catch.
				if (data != null && data.size() > 0) {
                    SearchMsgBean tempSmb;
                    for (String[] temp : data) {
                        if (temp != null && temp.length > 0) {
                            tempSmb = new SearchMsgBean();
                            if (!TextUtils.isEmpty(temp[0])) {
                                tempSmb.msgStamp = Long.parseLong(temp[0]);
                            }
                            if (!TextUtils.isEmpty(temp[1])) {
                                tempSmb.fromId = Long.parseLong(temp[1]);
                            }
                            if (!TextUtils.isEmpty(temp[2])) {
                                tempSmb.toId = Long.parseLong(temp[2]);
                            }
                            if (!TextUtils.isEmpty(temp[3])) {
                                tempSmb.groupId = Long.parseLong(temp[3]);
                            }
                            tempSmb.moduleType = temp[4];
                            if (!TextUtils.isEmpty(temp[5])) {
                                tempSmb.msgCount = Integer.parseInt(temp[5]);
                            }
                            msgs.add(tempSmb);
                        }
                    }
                }
            }
        } catch (Exception e) {
			e.printStackTrace();
        }
        // Runs even after an exception, so rows parsed before a failure are still merged and
        // returned.
        msgs = dealMsgData(msgs);
        return msgs;
    }

    /**
     * 消息数据的处理
     *
     * @param msgs
     * @return
     */
    private static List<SearchMsgBean> dealMsgData(List<SearchMsgBean> msgs) {
        // Merges each row into the first kept entry whose from and to are swapped relative to it,
        // adding their counts; otherwise the row is kept as a new entry. For example, (from 5, to
        // 9, count 2) followed by (from 9, to 5, count 3) leaves one entry (5, 9) with count 5.
        // Order of first appearance is preserved, and each row is compared against every kept
        // entry.
        List<SearchMsgBean> result = new ArrayList<>();
        if (msgs != null && msgs.size() > 0) {
            for (SearchMsgBean t1 : msgs) {
                if (result.size() == 0) {
                    result.add(t1);
                } else {
                    boolean isExist = false;
                    for (SearchMsgBean t2 : result) {
                        if (t2 != null && t1 != null) {
                            if (t2.fromId == t1.toId && t2.toId == t1.fromId) {
                                isExist = true;
                                t2.msgCount = t2.msgCount + t1.msgCount;
                                break;
                            }
                        }
                    }
                    if (!isExist) {
                        result.add(t1);
                    }
                }
            }
        }

        return result;
    }

    /**
     * 根据关键字搜索某个会话中的消息
     *
     * @param keyword
     * @return
     */
    public static List<SearchMsgBean> searchMsgs(String keyword, SearchMsgBean smb) {
        // The result holds one bean per matching message, with messageContent and clientId filled
        // instead of msgCount.
        List<SearchMsgBean> msgs = new ArrayList<>();
        // An empty keyword or a null summary bean returns the empty list without touching the
        // database.
        if (TextUtils.isEmpty(keyword)) {
            return msgs;
        }
		if (smb == null) {
            return msgs;
        }
        try {
            if (!TextUtils.isEmpty(keyword)) {
                String pattern = "%" + keyword + "%";

                Dao<MpMsgHis, Long> dao = VPClient.getInstance().getDao(MpMsgHis.class);
                String sql = "";
                String[] args = new String[0];
                // moduleType is compared ignoring case. A SINGLE chat matches messages in both
                // directions between smb.fromId and smb.toId, and the pattern is bound once for
                // each half of the union.
                if ("SINGLE".equalsIgnoreCase(smb.moduleType)) {
                    sql = "select * from (select msg_stamp,from_id,to_id,group_id,module_type,display_text,client_id from MP_MSG_HIS "
                            + " where msg_type = 'TEXT' and display_text like ?"
                            + " and from_id = " + smb.fromId + " and to_id = " + smb.toId
                            + " " +
                            "union " +
                            "select msg_stamp,from_id,to_id,group_id,module_type,display_text,client_id from MP_MSG_HIS "
                            + " where msg_type = 'TEXT' and display_text like ?"
                            + " and from_id = " + smb.toId + " and to_id = " + smb.fromId
                            + ")";
                    args = new String[]{pattern, pattern};
                } else if ("GROUP".equalsIgnoreCase(smb.moduleType)) {
                    // A GROUP chat matches only on group_id, so it needs a single bound pattern.
                    sql = "select msg_stamp,from_id,to_id,group_id,module_type,display_text,client_id from MP_GROUP_MSG_HIS "
                            + " where msg_type = 'TEXT' and display_text like ?"
                            + " and group_id = " + smb.groupId;
                    args = new String[]{pattern};
                }
                GenericRawResults<String[]> results = dao.queryRaw(sql, args);
                List<String[]> data = results.getResults();
				if (data != null && data.size() > 0) {
                    SearchMsgBean tempSmb;
                    for (String[] temp : data) {
                        // Columns 0 to 4 are parsed as in the summary search. Columns 5 and 6
                        // carry the display text and client id as raw strings.
                        if (temp != null && temp.length > 0) {
                            tempSmb = new SearchMsgBean();
                            if (!TextUtils.isEmpty(temp[0])) {
                                tempSmb.msgStamp = Long.parseLong(temp[0]);
                            }
                            if (!TextUtils.isEmpty(temp[1])) {
                                tempSmb.fromId = Long.parseLong(temp[1]);
                            }
                            if (!TextUtils.isEmpty(temp[2])) {
                                tempSmb.toId = Long.parseLong(temp[2]);
                            }
                            if (!TextUtils.isEmpty(temp[3])) {
                                tempSmb.groupId = Long.parseLong(temp[3]);
                            }
                            tempSmb.moduleType = temp[4];
                            tempSmb.messageContent = temp[5];
                            tempSmb.clientId = temp[6];
                            msgs.add(tempSmb);
                        }
                    }
                }
            }
        } catch (Exception e) {
			e.printStackTrace();
        }

        return msgs;
    }

    /**
     * 根据condition查询Group
     *
     * @return
     */
    public static List<MpGroups> searchGroupsByToken(String condition, int limit) {
        List<MpGroups> list = new ArrayList<MpGroups>();
        try {
            Dao<MpGroups, Long> dao = VPClient.getInstance().getDao(MpGroups.class);
            if (dao != null) {
                QueryBuilder<MpGroups, Long> queryBuilder = dao.queryBuilder();
                if (queryBuilder != null) {
					// A limit of zero or less applies no row cap.
					if (limit > 0) {
                        queryBuilder.limit((long) limit);
                    }
                    // Newest groups come first. Only rows with GROUP_STATUS "A" whose GROUP_NAME
                    // contains the condition as a LIKE substring are returned.
                    queryBuilder.orderBy("CREATION_DATE", false);
                    Where<MpGroups, Long> where = queryBuilder.where();
                    where.eq("GROUP_STATUS", "A")
                            .and().like("GROUP_NAME", new SelectArg("%" + condition + "%"));
                    list = where.query();
                }
            }
        } catch (Exception e) {
			e.printStackTrace();
        }
        return list;
    }

    /**
     * 根据condition查询公众号
     *
     * @param condition
     * @param limit
     * @return
     */
    public static List<MpAppHisV> searchPublicNoByToken(String condition, int limit) {
        List<MpAppHisV> list = new ArrayList<MpAppHisV>();
        try {
            // An empty condition returns the empty list.
            if (!android.text.TextUtils.isEmpty(condition)) {
                Dao<MpAppHisV, Long> dao = VPClient.getInstance().getDao(MpAppHisV.class);
                if (dao != null) {
                    QueryBuilder<MpAppHisV, Long> queryBuilder = dao.queryBuilder();
                    if (queryBuilder != null) {
                        // Loads every public account row, ordered by APP_HIS_ID descending, and
                        // filters in memory, because the match also checks the getSelling form of
                        // the name, which the query cannot express.
                        queryBuilder.orderBy("APP_HIS_ID", false);
                        Where<MpAppHisV, Long> where = queryBuilder.where();
                        List<MpAppHisV> allPublicNumber = where.eq("APP_TYPE",
                                "PUBLICNO").and()
                                .eq("MODULE_TYPE", "PUBLICNO")
                                .query();
                        if (allPublicNumber != null && allPublicNumber.size() > 0) {
                            CharacterParser characterParser = new CharacterParser();
                            for (MpAppHisV temp : allPublicNumber) {
                                // Rows without an app name are skipped. An empty allowExecute
                                // counts as permitted, the same as "Y" in any case.
                                if (temp != null && !TextUtils.isEmpty(temp.appName)) {
                                    // 只显示有权限的公众号
                                    if (TextUtils.isEmpty(temp.allowExecute) || temp.allowExecute.equalsIgnoreCase("Y")) {
                                        // A row matches when the condition is a substring of the
                                        // name or of its getSelling result, and String.contains is
                                        // case-sensitive. If getSelling gives an empty string,
                                        // only the name is checked.
                                        String selling = characterParser.getSelling(temp.appName);
                                        if (!TextUtils.isEmpty(selling)) {
                                            if (temp.appName.contains(condition) || selling.contains(condition)) {
                                                list.add(temp);
                                                // The loop stops once limit matches are collected;
                                                // with a limit of zero or less it keeps every match.
                                                if (limit > 0 && list.size() == limit) {
                                                    break;
                                                }
                                            }
                                        } else {

                                            if (temp.appName.contains(condition)) {
                                                list.add(temp);
                                                if (limit > 0 && list.size() == limit) {
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                }

            }
        } catch (Exception e) {
			e.printStackTrace();
        }
        return list;
    }

}
