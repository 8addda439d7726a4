/*
 * Builds MediaStore queries for the file chooser and turns their rows into beans. doLoaderFolder
 * and doLoaderGallery return CursorLoaders for folders or for one folder's files, chosen by a
 * loader id. The parse methods then read those cursors by column position, so their indexes must
 * match the projections here. queryBackGroundByFolderID runs a direct query for a folder's newest
 * file. The other helpers format sizes, read screen metrics and throttle clicks through one static
 * timestamp shared by every caller.
 */
package com.evtevia.jysoft.powermonitor.base.choosefile.dao;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.util.DisplayMetrics;

import com.evtevia.jysoft.powermonitor.base.choosefile.ChooseConstant;
import com.evtevia.jysoft.powermonitor.base.choosefile.bean.ChooseFolderBean;
import com.evtevia.jysoft.powermonitor.base.choosefile.bean.ChooseGalleryBean;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ChooseDao {

    /**
     * Alias for the per-bucket file count, read as column 2 by parseCursorToForderBean.
     */
    private static final String COLUMN_BUCKET_CNT = "BUCKET_CNT";

    /**
     * Time in ms of the last click accepted by isFastDoubleClick; it starts at 0, so the first
     * call is always accepted.
     */
    private static long lastClickTime;

    //加载图片的目录（按修改时间倒序）
    private static CursorLoader doLoaderFolderImages(Context mContext) {
        String[] projection = new String[] {
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                "COUNT(distinct " + MediaStore.Images.Media.DATA + ") AS " + COLUMN_BUCKET_CNT};
        // Relies on the provider wrapping the selection in parentheses: the ")" ends that WHERE
        // clause, and the provider's own closing ")" completes "GROUP BY (", which yields one row
        // per bucket with its count.
        String selection = MediaStore.Images.Media.SIZE + " > 0) GROUP BY (" + 
                MediaStore.Images.Media.BUCKET_ID;
        String sortOrder = MediaStore.Images.Media.DATE_MODIFIED + " DESC ";
        return new CursorLoader(mContext, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, null, sortOrder);
    }

    // 加载视频的目录（按修改时间倒序）
    private static CursorLoader doLoaderFolderVideo(Context mContext) {
        String[] projection = new String[] {
                MediaStore.Video.Media.BUCKET_ID,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                "COUNT(distinct " + MediaStore.Video.Media.DATA + ") AS " + COLUMN_BUCKET_CNT };
        String selection = MediaStore.Video.Media.SIZE + " > 0) GROUP BY (" + 
                MediaStore.Video.Media.BUCKET_ID;
        String sortOrder = MediaStore.Video.Media.DATE_MODIFIED + " DESC ";
        return new CursorLoader(mContext, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, null, sortOrder);
    }

    /**
     * LOADER_FOLDER_TYPE_IMAGE loads image folders and LOADER_FOLDER_TYPE_VIDEO loads video
     * folders; any other id returns null.
     */
    public static CursorLoader doLoaderFolder(Context mContext, int loaderID){
        if( loaderID == ChooseConstant.LOADER_FOLDER_TYPE_IMAGE)  return doLoaderFolderImages(mContext);
        else if(loaderID == ChooseConstant.LOADER_FOLDER_TYPE_VIDEO) return doLoaderFolderVideo(mContext);
        else return null;
    }

    // 将图片储存在文件夹的cursor转化为FolderBean的一个列表.
    public static List<ChooseFolderBean> parseCursorToForderBean(Cursor cursor, int folderType) {
        List<ChooseFolderBean> beanList = new ArrayList<ChooseFolderBean>();
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        // Column 0 is the bucket id, 1 its display name and 2 the distinct file
                        // count, in the order of the folder projections.
                        ChooseFolderBean bean = new ChooseFolderBean(cursor.getInt(0), cursor.getString(1),
                                cursor.getInt(2), folderType);
                        beanList.add(bean);
                    }
                }
            } catch (Exception e) {
                LogUtil.e("Exception", e);
                // The cursor is closed here only after an exception; when the loop finishes
                // normally it stays open for its owner.
                cursor.close();
            }
        }
        return beanList;
    }

    // 查找文件夹中最新文件的路径（作为封面）
    public static String queryBackGroundByFolderID(Context mContext, int folderId, int folderType) {
        // Stays empty when no row matches or the query throws, so callers get an empty string
        // instead of an exception.
        String backg = "";
        Cursor cursor = null;
        try {
            // CHOOSE_TYPE_VIDEO queries videos; every other value falls back to images.
            if (folderType == ChooseConstant.CHOOSE_TYPE_VIDEO) {
                // The sort order ends with "LIMIT 0,1", so only the most recently modified
                // non-empty file in the bucket comes back.
                cursor = mContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Video.Media.DATA },
                        MediaStore.Video.Media.BUCKET_ID + " = ? and " + MediaStore.Video.Media.SIZE + ">0 ", new String[] { folderId + "" }, MediaStore.Video.Media.DATE_MODIFIED + " desc "
                                + " LIMIT 0,1");
            } else {
                cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media.DATA },
                        MediaStore.Images.Media.BUCKET_ID + " = ? and " + MediaStore.Images.Media.SIZE + ">0 ", new String[] { folderId + "" }, MediaStore.Images.Media.DATE_MODIFIED + " desc "
                                + " LIMIT 0,1");
            }
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                backg = cursor.getString(0);
            }
        } catch (Exception e) {
            LogUtil.e("图片选择异常", e);
        }
        // 必须手动关闭游标,这个游标不在加载器里管理
        if(cursor != null) cursor.close();
        return backg;
    }

    private static CursorLoader doLoaderGalleryImages(Context mContext, int folderId) {
        String[] projection = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
        // The folder id is joined into the text here. Grouping by DATA leaves one row per file
        // path, so repeated entries for a path collapse into one.
        String selection = MediaStore.Images.Media.BUCKET_ID + " = " + folderId + " and " + MediaStore.Images.Media.SIZE + " > 0 ) GROUP BY (" +
                MediaStore.Images.Media.DATA;
        String sortOrder = MediaStore.Images.Media.DATE_MODIFIED + " desc ";
        return new CursorLoader(mContext, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, null, sortOrder);
    }

    private static CursorLoader doLoaderGalleryVideo(Context mContext, int folderId) {
        String[] projection = new String[] { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA };
        String selection = MediaStore.Video.Media.BUCKET_ID + " = " + folderId + " and " + MediaStore.Video.Media.SIZE + " > 0 ) GROUP BY (" +
                MediaStore.Video.Media.DATA;
        String sortOrder = MediaStore.Video.Media.DATE_MODIFIED + " desc ";
        return new CursorLoader(mContext, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, null, sortOrder);
    }

    public static CursorLoader doLoaderGallery(Context mContext, int folderId, int loaderID) {
        // LOADER_GALLERY_TYPE_IMAGE loads a folder's images and LOADER_GALLERY_TYPE_VIDEO its
        // videos; any other id returns null.
        if (loaderID == ChooseConstant.LOADER_GALLERY_TYPE_IMAGE) return doLoaderGalleryImages(mContext, folderId);
        else if (loaderID == ChooseConstant.LOADER_GALLERY_TYPE_VIDEO) return doLoaderGalleryVideo(mContext, folderId);
        else return null;
    }

    // 将文件的cursor转化为GalleryBean的一个列表.
    public static List<ChooseGalleryBean> parseCursorToGalleryBean(Cursor cursor) {
        List<ChooseGalleryBean> beanList = new ArrayList<ChooseGalleryBean>();
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        // Column 0 is the row _ID and 1 the DATA path, matching the gallery
                        // projections.
                        ChooseGalleryBean bean = new ChooseGalleryBean(cursor.getInt(0), cursor.getString(1));
                        beanList.add(bean);
                    }
                }
            } catch (Exception e) {
                LogUtil.e("Exception", e);
                cursor.close();
            }
        }
        return beanList;
    }

    public static int getScreenWidth(Context mContext) {
        DisplayMetrics dm = new DisplayMetrics();
        dm = mContext.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        return screenWidth;
    }

    public static int getScreenHeight(Context mContext) {
        DisplayMetrics dm = new DisplayMetrics();
        dm = mContext.getResources().getDisplayMetrics();
        int screenHeight = dm.heightPixels;
        return screenHeight;
    }

    // 获取文件长度
    public static long getFileSize(String path) {
        long size = 0;
        // A path that does not exist yields 0.
        File file = new File(path);
        if (file != null && file.exists()) {
            size = file.length();
        }
        return size;
    }

    // 文件大小显示的格式化
    public static String getFileSizeString(double size) {
        String sizeString;

        // Example: 500 gives "500.0 B" because the double is joined as it is; 1536 gives "1.5 KB"
        // and 3145728 gives "3.0 MB".
        if (size < 1024) {
            sizeString = size + " B";
        } else if (size >= 1024 * 1024) {
            double cutsize = size / (1024 * 1024);
            // Rounds half-up to two places. 1048575 bytes is about 1023.999 KB and prints as
            // "1024.0 KB", because the MB branch starts only at 1048576.
            double rounded = new BigDecimal(cutsize).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            sizeString = rounded + " MB";
        } else {
            double cutsize = size / 1024;
            double rounded = new BigDecimal(cutsize).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            sizeString = rounded + " KB";
        }

        return sizeString;
    }

    // 屏蔽多次点击事件
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        // Example: after a click accepted at 5000 ms, a call at 5600 returns true and leaves
        // lastClickTime at 5000. A call at 6200 then returns false and records 6200. A zero or
        // negative gap counts as a new click.
        if (0 < timeD && timeD < 1000) {
            LogUtil.d("快速点击");
            return true;
        }
        lastClickTime = time;
        return false;
    }
}
