/*
 * Carries a user registration record of client, department, organization, contact and login fields
 * as public strings. It is Serializable so it can be passed between components.
 */
package com.dorlaria.sie.bean;

import java.io.Serializable;

public class MpUserRegister implements Serializable{
    public String clientId;
    public String deptId;
    public String clientName;
    public String status;
    public String telNo;
    public String registerName;
    public String registerId;
    public String email;
    public String orgName;
    public String deptName;
    public String password;
}
