/*
 * Holds one approver row for the user choice list. isChoice is the row's single-selection flag.
 */
package com.dorlaria.sie.bean;

import java.io.Serializable;

/**
 *审批用户
 */
public class AprovalBean implements Serializable {
    public String CUSTOMER_NAME;//用户名
    public String CUSTOMER_NUMBER;//职工编号
    public String PRIMARY_CONTACTER;//电话号码
    public String RECEIVE_TELPHONE;//手机号
    public boolean isChoice=false;
}
