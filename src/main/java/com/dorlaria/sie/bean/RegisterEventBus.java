/*
 * Event object whose isColse flag defaults to false.
 */
package com.dorlaria.sie.bean;

public class RegisterEventBus {
    public boolean isColse=false;
}
