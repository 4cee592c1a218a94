/*
 * Groups sticker media records under one package id and name, with a count, a total file size and
 * a list of file paths.
 */
package com.ws.socialtransfer.bean;

import java.util.ArrayList;
import java.util.List;

public class StickerPackageBean {

    public String stickerId;
    public String stickerName;
    public int stickerCount = 0;
    public long stickersFileSize;
    public List<MsgStoreInfoBean> stickerList = new ArrayList<>();
    public List<String> stickerFileList;
}
