/*
 * Sends request 287 with the parameters as alternating name and value entries: groupId, userId,
 * page.
 */
package com.dorlaria.utils;

import com.dorlaria.app.VPClient;

public class RequestParamsUtils  {
    public static  void queryGroupMember(Object groupId,Object userId,Object page){
        VPClient.sendRequest(287,
                new Object[]{"groupId",groupId,"userId",userId,"page",page});
    }
}
