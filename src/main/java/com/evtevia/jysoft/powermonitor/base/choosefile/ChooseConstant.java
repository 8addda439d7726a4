package com.evtevia.jysoft.powermonitor.base.choosefile;

/**
 * Shared constants for the chooser screens. The KEY_ strings name Intent extras passed between
 * screens, so sender and receiver must use the same key. Only CHOOSE_TYPE_IMAGE is compared
 * directly; any other type value is treated as video.
 */
public class ChooseConstant {
	/** 选择类型 - 图片 */
	public final static int CHOOSE_TYPE_IMAGE = 0x0001;
	/** 选择类型 - 视频 */
	public final static int CHOOSE_TYPE_VIDEO = 0x0002;

	/** (跳转到相册）选择类型 */
	public final static String KEY_CHOOSE_TYPE = "key.choose.type";
	/** (跳转到相册文件页）相册数据 */
	public final static String KEY_CHOOSE_FOLDERBEAN = "key.choose.folderbean";
	/** 跳转时返回的调用者的请求类型（用户返回结果的onActivityChanged中）  */
	public final static String KEY_REQUEST_CODE = "key.request.code";
	/** 图片/视频 选择完成 返回数据  */
	public final static String KEY_RESULT_DATA = "key.result.date";
	public final static int REQEUST_CODE_PREVIEW = 0x0836;
	/**  预览资源数据 */
	public final static String KEY_PREVIEW_DATA = "key.preview.data";
	/** 可选择的最大数目 */
	public final static String KEY_MAX_COUNT ="key.max.count";

	/** 结果UI ， 图片 Loader  */
	public final static int LOADER_FOLDER_TYPE_IMAGE = 100;
	/** 结果UI ， 视频 Loader */
	public final static int LOADER_FOLDER_TYPE_VIDEO = 101;
	/** 相册UI ， 图片 Loader */
	public final static int LOADER_GALLERY_TYPE_IMAGE = 102;
	/** 相册UI ， 视频 Loader */
	public final static int LOADER_GALLERY_TYPE_VIDEO = 103;
	
	/**  相册UI 列表  列数 */
	public static final int FOLDER_COLUMN = 2;
	/**  相册UI 列表  列数 - 横屏*/
	public static final int FOLDER_COLUMN_LANDSCAPE = 4;
	/**  相册资源界面列数 */
	public static final int GALLERY_COLUMN = 4;
	/**  相册资源界面列数 - 横屏*/
	public static final int GALLERY_COLUMN_LANDSCAPE = 5;

	/** 10MB  */
	public static  final long MAX_IMAGE_FILE_SIZE = 10485760L;  // 1024 * 1024 * 10 =10485760
	
	/** 30m */
	public static  final long MAX_VIDEO_FILE_SIZE = 31457280L;  // 1024 * 1024 * 30 =31457280
}
