/*
 * Holds the one name a notice row displays.
 */
package com.dorlaria.sie.bean;

import java.io.Serializable;

public class NoticeBean implements Serializable{
    public String userName;
}
