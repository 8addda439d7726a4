/*
 * Names the task_data table, its columns and the integer codes stored in them, and builds the SQL
 * that creates the table and its id index. SELECT_COLUMNS fixes the positional order that cursor
 * readers rely on.
 */
package com.evtevia.jysoft.powermonitor.database;

import android.provider.BaseColumns;

public class TaskDataTable
{
	public static final String TABLE_NAME = "task_data";
	
	public static class Column implements BaseColumns
	{
		public static final String ID = "id";
		
		public static final String TASK_ID = "task_id";
		
		public static final String TYPE = "type";
		
		public static final String CATEGORY = "category";
		
		public static final String CREATE_TIME = "create_time";
		
		public static final String COMMITTED = "committed";
		
		public static final String CONTENT = "content";
		
		/**文件类型 1-图片，2-视频， 3-录音*/
		public static final String FILE_TYPE = "file_type";

		/**资源提交服务器时间*/
		public static final String UPLOAD_TIME = "upload_time";

		/**资源时间类型*/
		public static final String TIME_TYPE = "time_type";
	}

	/**
	 * Committed flag values; CREATE_TABLE makes 1 the default, so a row inserted without the flag
	 * counts as committed.
	 */
	public static final int COMMITTED_FALSE = 0;

	public static final int COMMITTED_TRUE = 1;


	/**文件类型 1-图片，2-视频， 3-录音*/
	public static final int FILE_TYPE_IMG = 1;
	public static final int FILE_TYPE_VIDEO = 2;
	public static final int FILE_TYPE_AUDIO = 3;
	public static final int FILE_TYPE_WORK = 1;

	//资源时间类型
	public static final int TIME_TYPE_FROM = 1;

	/**
	 * Values for the type column; CREATE_TABLE defaults it to TYPE_OTHER.
	 */
	public static final int TYPE_OTHER = 0;
	
	public static final int TYPE_GEO = 1;
	
	public static final int TYPE_MEDIA = 2;
	
	/**
	 * Values for the category column, which CREATE_TABLE defaults to CATEGORY_INSPECT.
	 */
	public static final int CATEGORY_WORK = 1;
	
	public static final int CATEGORY_INSPECT = 2;

	public static final String CREATE_TABLE = "CREATE TABLE task_data(" + Column.ID + " TEXT PRIMARY KEY," + Column.TASK_ID + " TEXT," + Column.TYPE + " INTEGER DEFAULT 0," + Column.CATEGORY + " INTEGER DEFAULT 2," + Column.CREATE_TIME + " TIMESTAMP," + Column.CONTENT + " TEXT," + Column.FILE_TYPE+" INTEGER DEFAULT 1," + Column.COMMITTED
			+ " INTEGER DEFAULT 1," + Column.UPLOAD_TIME + " TIMESTAMP," + Column.TIME_TYPE + " INTEGER DEFAULT 1)";
	
	public static final String INDEX_DATA_ID = "task_data_id_idx";
	
	public static final String CREATE_INDEX_DATA_ID = "CREATE INDEX " + INDEX_DATA_ID + " on " + TABLE_NAME + "(" + Column.ID + ");";
	
	/**
	 * This order differs from the CREATE_TABLE column order; readers index cursors by this array,
	 * so reordering it shifts every positional getter.
	 */
	public static final String[] SELECT_COLUMNS = { Column.ID, Column.TASK_ID, Column.TYPE, Column.CATEGORY, Column.COMMITTED, Column.CONTENT, Column.CREATE_TIME, Column.FILE_TYPE, Column.UPLOAD_TIME, Column.TIME_TYPE
	};
}
