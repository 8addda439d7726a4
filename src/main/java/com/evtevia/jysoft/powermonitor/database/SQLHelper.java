/*
 * Owns the app's single SQLite database file: a lazily created singleton helper builds the
 * task_data, work_group_task and organization tables and hands out one shared writable connection.
 * openDatabase and closeDatabase count users through an atomic counter, but closing never releases
 * the connection, so once first opened it stays open for the process's lifetime. Upgrades from any
 * version below POINT_VERSION drop every table and rebuild them.
 */
package com.evtevia.jysoft.powermonitor.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evtevia.jysoft.powermonitor.base.util.LogUtil;

import java.util.concurrent.atomic.AtomicInteger;

public class SQLHelper extends SQLiteOpenHelper {

    /**
     * db的版本
     */
    public static final int VERSION = 15;
    /**
     * 数据库名称
     */
    public static final String DB_NAME = "database.db";
    private static SQLHelper mDBHelper = null;
    private final int POINT_VERSION=15;
    private AtomicInteger mOpenCounter = new AtomicInteger();

    /**
     * db实例
     */
    private SQLiteDatabase myDataBase=null;

    public SQLHelper(Context context)
    {
        super(context, DB_NAME, null, VERSION);
    }

    /**
     * Synchronized so concurrent first calls create only one helper; the context from the first
     * call is the one kept.
     */
    public synchronized static SQLHelper getInstance(Context context)
    {
        if (mDBHelper == null)
        {
            mDBHelper = new SQLHelper(context);
        }
        return mDBHelper;
    }

    /**
     * 打开数据库
     *
     * @return db对象
     */
    public synchronized SQLiteDatabase openDatabase()
    {
        // The connection is created only when the counter first reaches 1 and none exists yet;
        // later calls return the same object whatever the count.
        if (mOpenCounter.incrementAndGet() == 1 && myDataBase == null)
        {
            LogUtil.d("openDatabase");
            // Opening new database
            myDataBase = mDBHelper.getWritableDatabase();
        }

        return myDataBase;
    }

    /**
     * 关闭数据库
     */
    public synchronized void closeDatabase()
    {
        // Only decrements the counter; nothing is released at zero, so openDatabase keeps
        // returning the cached connection.
        if (mOpenCounter.decrementAndGet() == 0)
        {
            // 数据库保持打开，此处不关闭
        }
    }

    /**
     * 数据库创建
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        //任务数据表
        db.execSQL(TaskDataTable.CREATE_TABLE);
        // The index refers to task_data, so it must run after the table is created.
        db.execSQL(TaskDataTable.CREATE_INDEX_DATA_ID);
        //检修任务表
        db.execSQL("CREATE TABLE work_group_task(id TEXT PRIMARY KEY,work_id TEXT,orgId TEXT,workAreaName TEXT,teamName TEXT,user_account TEXT,user_role_code TEXT,city_org_id TEXT,county_org_id TEXT,work_no_type TEXT,city_org_name TEXT,county_org_name TEXT,work_sheet_no TEXT,charge_uid TEXT,charge_name TEXT,address TEXT,plan_begin_date TIMESTAMP,plan_end_date TIMESTAMP,begin_date TIMESTAMP,end_date TIMESTAMP,begin_geo TEXT,end_geo TEXT,current_geo TEXT,latest_begin_date TIMESTAMP,latest_end_date TIMESTAMP,latest_begin_geo TEXT,latest_end_geo TEXT,work_duration INTEGER DEFAULT 0,max_distance FLOAT DEFAULT 0,status INTEGER DEFAULT 1,create_time TIMESTAMP,modify_time TIMESTAMP,synced INTEGER DEFAULT 1,files TEXT,work_number TEXT,team_number TEXT,devices TEXT,inspect_faces TEXT,inside_status TEXT,source INTEGER DEFAULT 0,place TEXT,team_workers TEXT,risk_level TEXT,power_off TEXT)");
        //组织机构表
        db.execSQL("CREATE TABLE organization(id TEXT PRIMARY KEY,name TEXT,code TEXT,parent_id TEXT,type TEXT)");
    }

    /**
     * 数据库升级
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.begin("oldVersion=" + oldVersion + "|newVersion=" + newVersion);
        // 执行升级操作
        if(newVersion!=oldVersion){
        	upGradeDB(oldVersion, db);
        }
        LogUtil.end("");
    }


    /**
     * Example: oldVersion 14 is below POINT_VERSION 15, so all three tables and the index are
     * dropped and recreated, losing stored rows; an oldVersion of 15 or more only logs.
     */
    private void upGradeDB(int oldVersion, SQLiteDatabase db) {
        String prefix = "数据库";
        if (POINT_VERSION > oldVersion) {
            try {
            	//删除表
                db.execSQL("DROP TABLE IF EXISTS task_data");
                db.execSQL("DROP TABLE IF EXISTS work_group_task");
                db.execSQL("DROP TABLE IF EXISTS organization");
                db.execSQL("DROP INDEX IF EXISTS task_data_id_idx");
                //重新创建表
                onCreate(db);
            } catch (Exception e) {
                LogUtil.e(prefix + "创建异常", e);
            }
        } else{
            LogUtil.d( prefix +"软升级开始");
            try {
                LogUtil.d( prefix +"软升级成功");
            } catch (Exception e) {
                LogUtil.e(prefix +"软升级异常", e);
            }
        }
    }

}
