/*
 * Holds one media folder: its bucket id, name, item count, and whether it lists images or videos.
 * getFolderBackground asks ChooseDao for the folder's cover path on first use and caches it in the
 * bean.
 */
package com.evtevia.jysoft.powermonitor.base.choosefile.bean;

import android.content.Context;
import android.text.TextUtils;

import com.evtevia.jysoft.powermonitor.base.choosefile.dao.ChooseDao;

import java.io.Serializable;

public class ChooseFolderBean implements Serializable {

    private static final long serialVersionUID = 2558861487225577444L;

    private final int folderId;

    private final String folderName;

    private final int folderCnt;

    private String folderBackground = null;

    private final int folderType;

    public ChooseFolderBean(int _folderId, String _folderName, int _folderCnt, int _folderType) {
        this.folderId = _folderId;
        this.folderName = _folderName;
        this.folderCnt = _folderCnt;
        this.folderType = _folderType;
    }

    public int getFolderId() {
        return folderId;
    }

    public String getFolderName() {
        return folderName;
    }

    public int getFolderCnt() {
        return folderCnt;
    }

    /**
     * An empty result is not treated as cached, so a folder with no file or a failed query is
     * queried again on the next call.
     */
    public String getFolderBackground(Context mContext) {
        if (TextUtils.isEmpty(folderBackground)) {
            folderBackground = ChooseDao.queryBackGroundByFolderID(mContext, folderId, folderType);
        }
        return folderBackground;
    }

    public int getFolderType() {
        return folderType;
    }

}
