/*
 * Wraps a media record as a list row; a non-empty timestampStr makes it a header row with item
 * type -99, otherwise -100.
 */
package com.ws.socialtransfer.bean;

import android.text.TextUtils;

import adapter.MultiItemType;

public class MsgStoreInfoGroupBean implements MultiItemType {

    public MsgStoreInfoBean data;

    public int position;

    public String timestampStr = "";

    @Override
    public int getItemType() {

        return isHeader() ? -99 : -100;
    }

    public boolean isHeader() {
        return !TextUtils.isEmpty(timestampStr);
    }
}
