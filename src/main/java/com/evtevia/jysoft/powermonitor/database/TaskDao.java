/*
 * Reads and writes rows of the task_data table, which holds task content records with a type such
 * as geo or media and a committed flag. Rows are added with id conflicts ignored, marked committed
 * together with new content, queried either as the uncommitted backlog of one type or as all rows
 * of a task, type and category, and deleted singly, wholesale or once committed. Each method opens
 * the shared database through SQLHelper and calls closeDatabase in a finally block; exceptions are
 * logged and the method returns 0, nothing or an empty collection.
 */
package com.evtevia.jysoft.powermonitor.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.evtevia.jysoft.powermonitor.bean.TaskDataBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskDao extends ContextWrapper
{
	public TaskDao(Context context)
	{
		super(context);
	}
	
	/**
	 * Sets committed to COMMITTED_TRUE and replaces content for the row with this id; returns the
	 * rows changed, so 0 means no such id or a failure.
	 */
	public int updateTaskDataCommitted(String id,String conent)
	{
		LogUtil.d("updateTaskDataCommitted:" + id+"|"+conent);
		
		SQLiteDatabase db;
		
		int count = 0;
		
		try
		{
			db = SQLHelper.getInstance(this).openDatabase();
			
			String whereStr = TaskDataTable.Column.ID + " = ? ";
			
			String[] whereArgs = new String[] { id };
			
			ContentValues values = new ContentValues();
			
			values.put(TaskDataTable.Column.COMMITTED, TaskDataTable.COMMITTED_TRUE);
			
			values.put(TaskDataTable.Column.CONTENT, conent);
			
			count = db.update(TaskDataTable.TABLE_NAME, values, whereStr, whereArgs);
		}
		catch (Exception e)
		{
			LogUtil.e("updateSyncStatusSynced Exception", e);
		}
		finally
		{
			SQLHelper.getInstance(this).closeDatabase();
		}
		
		return count;
	}
	
	public void addTaskDatas(List<ContentValues> list)
	{
		if (list == null || list.size() == 0)
		{
			return;
		}
		
		LogUtil.d("addTaskDatas:size=" + list.size());
		
		SQLiteDatabase db;
		try
		{
			db = SQLHelper.getInstance(this).openDatabase();
			
			for (ContentValues values : list)
			{
				// CONFLICT_IGNORE skips a row whose id already exists instead of failing, so
				// re-adding the same data leaves the stored row unchanged and the loop goes on.
				db.insertWithOnConflict(TaskDataTable.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
			}
		}
		catch (Exception e)
		{
			LogUtil.e("addTaskDatas Exception", e);
		}
		finally
		{
			SQLHelper.getInstance(this).closeDatabase();
		}
	}
	
	public int deleteTaskData(String dataId)
	{
		LogUtil.d("deleteTaskData:" + dataId);
		
		SQLiteDatabase db;
		
		int affectedRows = 0;
		
		try
		{
			db = SQLHelper.getInstance(this).openDatabase();
			String where = TaskDataTable.Column.ID + " = ? ";
			String[] whereArgs = new String[] { dataId };
			affectedRows = db.delete(TaskDataTable.TABLE_NAME, where, whereArgs);
		}
		catch (Exception e)
		{
			LogUtil.e("deleteTaskData Exception", e);
		}
		finally
		{
			SQLHelper.getInstance(this).closeDatabase();
		}
		
		return affectedRows;
	}
	/**
	 * Returns uncommitted rows of one type, oldest create_time first; type is bound as text, e.g.
	 * 2 becomes "2", which SQLite converts to a number when comparing against the INTEGER column.
	 */
	public List<TaskDataBean> queryUnCommittedTaskDatas(int type)
	{
		List<TaskDataBean> list = new ArrayList<>();
		
		SQLiteDatabase db=null;
		
		Cursor c = null;
		
		try
		{
			db = SQLHelper.getInstance(this).openDatabase();
			
			String selection = TaskDataTable.Column.TYPE + " = ? and " + TaskDataTable.Column.COMMITTED + " = ? ";
			
			String[] selectionArgs ;
			
			selectionArgs = new String[] { type + "", TaskDataTable.COMMITTED_FALSE + "" };
			
			String sortOrder = TaskDataTable.Column.CREATE_TIME;
			
			c = db.query(TaskDataTable.TABLE_NAME, TaskDataTable.SELECT_COLUMNS, selection, selectionArgs, null, null, sortOrder, null);
			
			if (c != null && c.moveToFirst())
			{
				do
				{
					// Positions follow TaskDataTable.SELECT_COLUMNS, where committed precedes
					// content and create_time; the table's own column order differs, so reads must
					// track the query's projection.
					int index=0;
					
					TaskDataBean bean = new TaskDataBean();
					
					bean.setId(c.getString(index++));
					bean.setTaskId(c.getString(index++));
					bean.setType(c.getInt(index++));
					bean.setCategory(c.getInt(index++));
					bean.setCommitted(c.getInt(index++));
					bean.setContent(c.getString(index++));
					bean.setCreateTime(c.getLong(index++));
					bean.setFileType(c.getInt(index++));
					bean.setUploadTime(c.getLong(index++));
					bean.setTimeType(c.getInt(index++));
					
					list.add(bean);
				}
				while (c.moveToNext());
			}
		}
		catch (Exception e)
		{
			LogUtil.e("queryUnCommittedTaskDatas Exception", e);
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
			
			SQLHelper.getInstance(this).closeDatabase();
		}
		
		return list;
	}

	/**
	 * Keys the result by row id; id is the primary key so no entry is overwritten, but the HashMap
	 * does not keep the create_time order of the query.
	 */
	public Map<String,TaskDataBean> queryTaskDatas(String taskId, int type, int category)
	{
		Map<String,TaskDataBean> map=new HashMap<>();
		
		SQLiteDatabase db=null;
		
		Cursor c = null;
		
		try
		{
			db = SQLHelper.getInstance(this).openDatabase();
			
			String selection = TaskDataTable.Column.TASK_ID + " = ? and " + TaskDataTable.Column.TYPE + " = ? and "
					+ TaskDataTable.Column.CATEGORY + " = ? ";
			
			String[] selectionArgs ;
			
			selectionArgs = new String[] { taskId, type + "", category + "" };
			
			String sortOrder = TaskDataTable.Column.CREATE_TIME;
			
			c = db.query(TaskDataTable.TABLE_NAME, TaskDataTable.SELECT_COLUMNS, selection, selectionArgs, null, null, sortOrder, null);
			
			if (c != null && c.moveToFirst())
			{
				do
				{
					int index=0;
					
					TaskDataBean taskDataBean = new TaskDataBean();
					
					taskDataBean.setId(c.getString(index++));
					taskDataBean.setTaskId(c.getString(index++));
					taskDataBean.setType(c.getInt(index++));
					taskDataBean.setCategory(c.getInt(index++));
					taskDataBean.setCommitted(c.getInt(index++));
					taskDataBean.setContent(c.getString(index++));
					taskDataBean.setCreateTime(c.getLong(index++));
					taskDataBean.setFileType(c.getInt(index++));
					taskDataBean.setUploadTime(c.getLong(index++));
					taskDataBean.setTimeType(c.getInt(index++));
					
					map.put(taskDataBean.getId(), taskDataBean);
				}
				while (c.moveToNext());
			}
		}
		catch (Exception e)
		{
			LogUtil.e("queryTaskDatas Exception", e);
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
			
			SQLHelper.getInstance(this).closeDatabase();
		}
		
		return map;
	}

	/**
	 * Deletes every task_data row regardless of committed state and returns how many were removed.
	 */
	public int deleteAllTask()
	{
		
		LogUtil.d("deleteOrg:");
		
		SQLiteDatabase db;
		
		int affectedRows = 0;
		
		try
		{
			String whereStr="1 = 1 ";
			
			db = SQLHelper.getInstance(this).openDatabase();
			
			affectedRows = db.delete(TaskDataTable.TABLE_NAME,whereStr, null);
		}
		catch (Exception e)
		{
			LogUtil.e("deleteAllOrg Exception", e);
		}
		finally
		{
			SQLHelper.getInstance(this).closeDatabase();
		}
		
		return affectedRows;
	}

	/**
	 * The literal "1" equals COMMITTED_TRUE, so only rows already marked committed are removed.
	 */
	public int deleteCommitedTaskData()
	{
		
		SQLiteDatabase db;
		
		int affectedRows = 0;
		
		try
		{
			String whereStr="committed = ? ";
			
			String [] args=new String[]{"1"};
			
			db = SQLHelper.getInstance(this).openDatabase();
			
			affectedRows = db.delete(TaskDataTable.TABLE_NAME,whereStr, args);
		}
		catch (Exception e)
		{
			LogUtil.e("deleteTaskData Exception", e);
		}
		finally
		{
			SQLHelper.getInstance(this).closeDatabase();
		}
		
		return affectedRows;
	}

}
