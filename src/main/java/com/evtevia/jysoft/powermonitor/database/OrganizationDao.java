/*
 * Persists organization rows (id, name, code, parent id, type) in the organization table of the
 * shared SQLite database and reads them back as OrganizationBean objects. Methods fetch the
 * database through the SQLHelper singleton's openDatabase and call closeDatabase in a finally
 * block, so the helper's open counter is decremented even on failure. Writes come from JSON
 * arrays, either full records or change records marked with an operation type, and reads map
 * cursor rows through parseCursor. The public methods catch and log any exception, returning zero,
 * an empty list or null where a value is due.
 */
package com.evtevia.jysoft.powermonitor.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.evtevia.jysoft.powermonitor.bean.OrganizationBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrganizationDao   extends ContextWrapper
{
  
	
	
	
	public  OrganizationDao(Context base)
	{
		super(base);
	}
	
	/**
	 * The always-true where clause matches every row; the returned count is the number deleted, or
	 * 0 if the delete throws.
	 */
	public int deleteAllOrg()
	{
		
		LogUtil.d("deleteOrg:");
		
		SQLiteDatabase db;
		
		int affectedRows = 0;
		
		try
		{
			String whereStr="1 = 1 ";
			
			db = SQLHelper.getInstance(this).openDatabase();
			
			affectedRows = db.delete("organization",whereStr, null);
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
	 * Applies a JSON change list: an element without orgId is a full record keyed by id and
	 * inserted only if absent; one with orgId is applied per operatType, 1 inserting, 2 updating
	 * by orgId, 3 deleting by orgId, and any other operatType is ignored.
	 */
	public void updateOrg(JSONArray orgArrays)
	{
		SQLiteDatabase db;
		
		try
		{
			db = SQLHelper.getInstance(this).openDatabase();
			
			
			// No transaction wraps the loop, so an exception on one element ends it through the
			// catch while rows already written stay; a non-object element gives null from
			// optJSONObject and throws on the next line.
			for(int i=0;i<orgArrays.length();i++)
			{
				JSONObject orgjson=orgArrays.optJSONObject(i);
				
				// optString returns an empty string for a missing key, so an absent orgId selects
				// the full-record branch.
				if(TextUtils.isEmpty(orgjson.optString("orgId")))
				{
					
					String orgId=orgjson.optString("id");
					
					// getOrgById makes its own openDatabase/closeDatabase pair inside this loop's
					// open; the shared connection stays usable because closeDatabase never closes
					// it.
					OrganizationBean bean=getOrgById(orgId);
					
					if(bean==null)
					{

						ContentValues values = new ContentValues();
						values.put("id", orgjson.optString("id"));
						values.put("name", orgjson.optString("orgName"));
						values.put("code", orgjson.optString("orgCode"));
						values.put("parent_id", orgjson.optString("parentOrgId"));
						values.put("type", orgjson.optString("orgType"));
						
						db.insert("organization", null, values);
					}
					
				}
				else
				{
					//add
					if("1".equals(orgjson.optString("operatType")))
					{
						ContentValues values = new ContentValues();
						values.put("id", orgjson.optString("orgId"));
						values.put("name", orgjson.optString("orgName"));
						values.put("code", orgjson.optString("orgCode"));
						values.put("parent_id", orgjson.optString("parentOrgId"));
						values.put("type", orgjson.optString("orgType"));
						db.insert("organization", null, values);
					}
					//update
					if("2".equals(orgjson.optString("operatType")))
					{
						ContentValues values = new ContentValues();
						values.put("id", orgjson.optString("orgId"));
						values.put("name", orgjson.optString("orgName"));
						values.put("code", orgjson.optString("orgCode"));
						values.put("parent_id", orgjson.optString("parentOrgId"));
						values.put("type", orgjson.optString("orgType"));
						
						String whereStr = "id = ?";
						String[] whereArgs = { orgjson.optString("orgId") };
						
						// Zero matching rows makes this a no-op; an update never inserts a missing
						// organization.
						db.update("organization", values, whereStr, whereArgs);
						
					}
					//delete
					if("3".equals(orgjson.optString("operatType")))
					{
						String whereStr = "id=?";
						
						String idValue = orgjson.optString("orgId");
						
						String[] whereArgs = { idValue};
						
						db.delete("organization", whereStr, whereArgs);
					}
					
				}
				
				
				
			}
			
			
			
			
			
			
		}catch (Exception e)
		{
			LogUtil.e("addOrg Exception", e);
		}
		finally
		{
			SQLHelper.getInstance(this).closeDatabase();
		}
		
	}
	
	/**
	 * Inserts each JSON element keyed by its id field, skipping any id already stored, with no
	 * operation types. Example: an array holding id A twice inserts A once, because the second
	 * lookup finds the row the first pass wrote.
	 */
	public void addOrg(JSONArray orgArrays)
	{
		SQLiteDatabase db;
		
		try
		{
			db = SQLHelper.getInstance(this).openDatabase();
			
			
			for(int i=0;i<orgArrays.length();i++)
			{
				JSONObject orgjson=orgArrays.optJSONObject(i);
				ContentValues values = new ContentValues();
				values.put("id", orgjson.optString("id"));
				values.put("name", orgjson.optString("orgName"));
				values.put("code", orgjson.optString("orgCode"));
				values.put("parent_id", orgjson.optString("parentOrgId"));
				values.put("type", orgjson.optString("orgType"));
				
				String orgId=orgjson.optString("id");
				
				OrganizationBean bean=getOrgById(orgId);
				
				if(bean==null)
				{
					db.insert("organization", null, values);
				}
				
			}
			
			
			
			
		}catch (Exception e)
		{
			LogUtil.e("addOrg Exception", e);
		}
		finally
		{
			SQLHelper.getInstance(this).closeDatabase();
		}
		
	}
	
	/**
	 * A failed insert, such as a duplicate id, is not thrown: SQLiteDatabase.insert returns -1 in
	 * that case and the result is not checked.
	 */
	public void addOrg(String id, String name, String code, String parentId, String type)
	{
		try
		{
			SQLHelper.getInstance(this).openDatabase();
			
			ContentValues values = new ContentValues();
			
			values.put("id", id);
			
			values.put("name", name);
			values.put("code", code);
			values.put("parent_id", parentId);
			values.put("type", type);

			SQLHelper.getInstance(this).openDatabase().insert("organization", null, values);
		}
		catch (Exception e)
		{
			LogUtil.e("addOrg Exception", e);
		}
		finally
		{
			SQLHelper.getInstance(this).closeDatabase();
		}
	}
	
	/**
	 * count(*) always yields one row, so total stays 0 only for an empty table or a failed query.
	 */
	public int getCount()
	{
		LogUtil.d("getCount");
		
		int total = 0;
		
		SQLiteDatabase db;
		
		Cursor c = null;
		
		try
		{
			db = SQLHelper.getInstance(this).openDatabase();
			
			String selectSQL = "select count(*) from organization where 1=1 ";
			
			c = db.rawQuery(selectSQL, null);
			
			if (c != null && c.moveToFirst())
			{
				total = c.getInt(0);
			}
		}
		catch (Exception e)
		{
			LogUtil.e("getCount Exception", e);
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
			
			SQLHelper.getInstance(this).closeDatabase();
		}
		
		return total;
	}
	
	
	/**
	 * Returns children of parentId that also have the given type; an empty parentId short-circuits
	 * to an empty list without touching the database.
	 */
	public List<OrganizationBean> getOrgs(String parentId, String type)
	{
		List<OrganizationBean> list = new ArrayList<>();
		
		if (TextUtils.isEmpty(parentId))
		{
			return list;
		}
		
		LogUtil.d("getOrgs:" + parentId + "|" + type);
		
		SQLiteDatabase db;
		
		Cursor c = null;
		
		try
		{
			db = SQLHelper.getInstance(this).openDatabase();
			
			String selection = "parent_id = ? and type = ? ";
			
			String[] selectionArgs ;
			
			selectionArgs = new String[] { parentId, type };
			
			c = db.query("organization", OrganizationTable.SELECT_COLUMNS, selection, selectionArgs, null, null, null, null);
			
			if (c != null && c.moveToFirst())
			{
				
				do
				{
					OrganizationBean bean=parseCursor(c);
					
					list.add(bean);
				}
				while (c.moveToNext());
				
			}
		}
		catch (Exception e)
		{
			LogUtil.e("getOrgs Exception", e);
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
	 * Returns the first row whose code matches, or null; code is not a key in the schema, so with
	 * duplicates the first cursor row wins.
	 */
	public OrganizationBean getOrgByCode(String code)
	{
		OrganizationBean bean = null;
		
		if (TextUtils.isEmpty(code))
		{
			return bean;
		}
		
		LogUtil.d("getOrgByCode:" + code);
		
		SQLiteDatabase db;
		
		Cursor c = null;
		
		try
		{
			db = SQLHelper.getInstance(this).openDatabase();
			
			String selection = "code = ? ";
			
			String[] selectionArgs = new String[] { code };
			
			c = db.query("organization", OrganizationTable.SELECT_COLUMNS, selection, selectionArgs
					, null, null, null, null);
			
			if (c != null && c.moveToFirst())
			{
				bean=parseCursor(c);
			}
		}
		catch (Exception e)
		{
			LogUtil.e("getOrgByCode Exception", e);
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
			
			SQLHelper.getInstance(this).closeDatabase();
		}
		
		return bean;
	}
	
	/**
	 * Looks up by primary key, so at most one row matches; null for an empty id, no match or an
	 * error.
	 */
	public OrganizationBean getOrgById(String id)
	{
		OrganizationBean bean = null;
		
		if (TextUtils.isEmpty(id))
		{
			return bean;
		}
		
		SQLiteDatabase db;
		
		Cursor c = null;
		
		try
		{
			db = SQLHelper.getInstance(this).openDatabase();
			
			String selection = "id = ? ";
			
			String[] selectionArgs = new String[] { id };
			
			c = db.query("organization", OrganizationTable.SELECT_COLUMNS, selection, selectionArgs
					, null, null, null, null);
			
			if (c != null && c.moveToFirst())
			{
				bean=parseCursor(c);
			}
		}
		catch (Exception e)
		{
			LogUtil.e("getOrgById Exception", e);
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
			
			SQLHelper.getInstance(this).closeDatabase();
		}
		
		return bean;
	}
	

	
	/**
	 * Reads columns by position, so it relies on OrganizationTable.SELECT_COLUMNS listing id,
	 * name, code, parent id and type in exactly this order.
	 */
	private OrganizationBean parseCursor(Cursor c)
	{
		OrganizationBean bean = new OrganizationBean();
		
		int index=0;
		
		bean.setId(c.getString(index++));
		bean.setName(c.getString(index++));
		bean.setCode(c.getString(index++));
		bean.setParentId(c.getString(index++));
		bean.setType(c.getString(index++));
		
		return bean;
	}
}
