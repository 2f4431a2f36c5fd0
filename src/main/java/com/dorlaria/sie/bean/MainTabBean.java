/*
 * Describes one main tab: a two-slot image resource array, a text resource, a two-slot text color
 * array, and the fragment the pager shows for that tab. The constructor fills both slots of each
 * array.
 */
package com.dorlaria.sie.bean;

import com.dorlaria.contact.fragment.BaseMainFragment;

public class MainTabBean {
    private int[] imgRes=new int[2];
    private int txtRes;
    private int[] txtResColor=new int[2];
    private BaseMainFragment fragment;

    public MainTabBean(int imgRes1,int imgRes2,int txtRes,int txtResColor1,int txtResColor2,BaseMainFragment fm){
        this.imgRes[0]=imgRes1;
        this.imgRes[1]=imgRes2;
        this.txtRes=txtRes;
        this.txtResColor[0]=txtResColor1;
        this.txtResColor[1]=txtResColor2;
        this.fragment=fm;
    }

    /**
     * The internal array is returned by reference, so changes made by a caller change this tab's
     * state.
     */
    public int[] getImgRes() {
        return imgRes;
    }

    /**
     * The new array replaces the two-slot default with no length check, so callers must supply at
     * least the indices they read.
     */
    public void setImgRes(int[] imgRes) {
        this.imgRes = imgRes;
    }

    public BaseMainFragment getFragment() {
        return fragment;
    }

    public void setFragment(BaseMainFragment fragment) {
        this.fragment = fragment;
    }

    public int getTxtRes() {
        return txtRes;
    }

    public void setTxtRes(int txtRes) {
        this.txtRes = txtRes;
    }

    public int[] getTxtResColor() {
        return txtResColor;
    }

    public void setTxtResColor(int[] txtResColor) {
        this.txtResColor = txtResColor;
    }
}
