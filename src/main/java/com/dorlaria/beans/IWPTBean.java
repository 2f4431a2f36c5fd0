package com.dorlaria.beans;

/**
 * Marks the beans that the chat's lists show (the message beans): a list item gets one as an IWPTBean and casts
 * it to its own bean class.
 */
public interface IWPTBean {
}
