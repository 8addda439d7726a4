/*
 * Defines the schema of the work_group_task SQLite table: its name, the CREATE TABLE statement,
 * the column name constants, the fixed column list that WorkGroupTaskDao reads, and the integer
 * codes stored in its status and synced columns. CREATE_TABLE, SELECT_COLUMNS and every DAO
 * selection are built from the Column constants. Renaming a constant therefore changes the schema
 * text and all the queries together.
 */
package com.evtevia.jysoft.powermonitor.database;

import android.provider.BaseColumns;

/**
 * 作业指导任务列表
 *
 */

public class WorkGroupTaskTable {
    public static final String TABLE_NAME = "work_group_task";

    /**
     * Defines 44 columns: the 41 in SELECT_COLUMNS plus user_account, user_role_code and synced.
     * id is a TEXT primary key that WorkGroupTaskDao.addTask fills with a UUID; work_id has no
     * uniqueness constraint. TIMESTAMP is not a built-in SQLite type and gives the column NUMERIC
     * affinity, so the long values the DAO writes are stored as integers. status defaults to
     * STATUS_PLAN (1), synced to 1 (SYNCED_TRUE), and source to the value of STATUS_NEW, which is
     * 0.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "(" +
            WorkGroupTaskTable.Column.ID + " TEXT PRIMARY KEY," +
            WorkGroupTaskTable.Column.WORK_ID + " TEXT," +
            WorkGroupTaskTable.Column.ORG_ID + " TEXT," +
            WorkGroupTaskTable.Column.WORK_AREA_NAME + " TEXT," +
            WorkGroupTaskTable.Column.TEAM_NAME + " TEXT," +
            WorkGroupTaskTable.Column.USER_ACCOUNT + " TEXT," +
            WorkGroupTaskTable.Column.USER_ROLE_CODE + " TEXT," +
            WorkGroupTaskTable.Column.CITY_ORG_ID + " TEXT," +
            WorkGroupTaskTable.Column.COUNTY_ORG_ID + " TEXT," +
            WorkGroupTaskTable.Column.WORK_NO_TYPE + " TEXT," +
            WorkGroupTaskTable.Column.CITY_ORG_NAME + " TEXT," +
            WorkGroupTaskTable.Column.COUNTY_ORG_NAME + " TEXT," +
            WorkGroupTaskTable.Column.WORK_SHEET_NO + " TEXT," +
            WorkGroupTaskTable.Column.CHARGE_UID + " TEXT," +
            WorkGroupTaskTable.Column.CHARGE_NAME + " TEXT," +
            WorkGroupTaskTable.Column.ADDRESS + " TEXT," +
            WorkGroupTaskTable.Column.PLAN_BEGIN_DATE + " TIMESTAMP," +
            WorkGroupTaskTable.Column.PLAN_END_DATE + " TIMESTAMP," +
            WorkGroupTaskTable.Column.BEGIN_DATE + " TIMESTAMP," +
            WorkGroupTaskTable.Column.END_DATE + " TIMESTAMP," +
            WorkGroupTaskTable.Column.BEGIN_GEO + " TEXT," +
            WorkGroupTaskTable.Column.END_GEO + " TEXT," +
            WorkGroupTaskTable.Column.CURRENT_GEO + " TEXT," +
            WorkGroupTaskTable.Column.LATEST_BEGIN_DATE + " TIMESTAMP," +
            WorkGroupTaskTable.Column.LATEST_END_DATE + " TIMESTAMP," +
            WorkGroupTaskTable.Column.LATEST_BEGIN_GEO + " TEXT," +
            WorkGroupTaskTable.Column.LATEST_END_GEO + " TEXT," +
            WorkGroupTaskTable.Column.WORK_DURATION + " INTEGER DEFAULT 0," +
            WorkGroupTaskTable.Column.MAX_DISTANCE + " FLOAT DEFAULT 0," +
            WorkGroupTaskTable.Column.STATUS + " INTEGER DEFAULT " + WorkGroupTaskTable.STATUS_PLAN + "," +
            WorkGroupTaskTable.Column.CREATE_TIME + " TIMESTAMP," +
            WorkGroupTaskTable.Column.MODIFY_TIME + " TIMESTAMP," +
            WorkGroupTaskTable.Column.SYNCED + " INTEGER DEFAULT 1," +
            WorkGroupTaskTable.Column.FILES + " TEXT," +
            WorkGroupTaskTable.Column.WORK_NUMBER + " TEXT," +
            WorkGroupTaskTable.Column.TEAM_NUMBER + " TEXT," +
            WorkGroupTaskTable.Column.DEVICES + " TEXT," +
            WorkGroupTaskTable.Column.INSPECT_FACES + " TEXT," +
            WorkGroupTaskTable.Column.INSIDE_STATUS + " TEXT," +
            WorkGroupTaskTable.Column.SOURCE + " INTEGER DEFAULT " + WorkGroupTaskTable.STATUS_NEW + "," +
            WorkGroupTaskTable.Column.PLACE + " TEXT," +
            WorkGroupTaskTable.Column.TEAMWORKERS + " TEXT," +
            WorkGroupTaskTable.Column.RISKLEVEL + " TEXT," +
            WorkGroupTaskTable.Column.POWEROFF + " TEXT)";

    //本地任务状态
    public static final int STATUS_NEW = 0;
    /**
     * Used as the default of the status column, so a row inserted without a status starts with
     * this value.
     */
    public static final int STATUS_PLAN = 1;
    /**
     * The status that getWorkingTask searches for; a row in this state is returned as the current
     * login's open task.
     */
    public static final int STATUS_BEGIN = 2;
    public static final int STATUS_END = 3;
    public static final int STATUS_COMPLETE = 4;
    public static final int STATUS_CHECKED = 5;
    public static final int STATUS_CANCEL_FOR_CHECK = 6;
    public static final int STATUS_ERROR = 7;
    public static final int STATUS_CANCELED = 8;
    public static final int STATUS_DELETE = 9;

    /**
     * Values of the synced column. addOrUpdateTask writes SYNCED_TRUE on both its update and
     * insert paths, addTask stores whichever flag it is given, and the min/max modify time lookups
     * count only rows set to SYNCED_TRUE.
     */
    public static final int SYNCED_TRUE = 1;
    public static final int SYNCED_FALSE = 0;

    /**
     * The column list fetched by every DAO query that builds a full bean. parseCursorTask reads
     * these columns by index, so this order must change together with that method. It leaves out
     * user_account, user_role_code and synced, so those values never reach the bean.
     */
    public static final String[] SELECT_COLUMNS = {
            WorkGroupTaskTable.Column.ID,
            WorkGroupTaskTable.Column.WORK_ID,
            WorkGroupTaskTable.Column.ORG_ID,
            WorkGroupTaskTable.Column.WORK_AREA_NAME,
            WorkGroupTaskTable.Column.TEAM_NAME,
            WorkGroupTaskTable.Column.CITY_ORG_ID,
            WorkGroupTaskTable.Column.CITY_ORG_NAME,
            WorkGroupTaskTable.Column.COUNTY_ORG_ID,
            WorkGroupTaskTable.Column.COUNTY_ORG_NAME,
            WorkGroupTaskTable.Column.WORK_SHEET_NO,
            WorkGroupTaskTable.Column.WORK_NO_TYPE,
            WorkGroupTaskTable.Column.CHARGE_UID,
            WorkGroupTaskTable.Column.CHARGE_NAME,
            WorkGroupTaskTable.Column.ADDRESS,
            WorkGroupTaskTable.Column.PLAN_BEGIN_DATE,
            WorkGroupTaskTable.Column.PLAN_END_DATE,
            WorkGroupTaskTable.Column.BEGIN_DATE,
            WorkGroupTaskTable.Column.END_DATE,
            WorkGroupTaskTable.Column.BEGIN_GEO,
            WorkGroupTaskTable.Column.END_GEO,
            WorkGroupTaskTable.Column.CURRENT_GEO,
            WorkGroupTaskTable.Column.LATEST_BEGIN_DATE,
            WorkGroupTaskTable.Column.LATEST_END_DATE,
            WorkGroupTaskTable.Column.LATEST_BEGIN_GEO,
            WorkGroupTaskTable.Column.LATEST_END_GEO,
            WorkGroupTaskTable.Column.WORK_DURATION,
            WorkGroupTaskTable.Column.MAX_DISTANCE,
            WorkGroupTaskTable.Column.STATUS,
            WorkGroupTaskTable.Column.CREATE_TIME,
            WorkGroupTaskTable.Column.MODIFY_TIME,
            WorkGroupTaskTable.Column.FILES,
            WorkGroupTaskTable.Column.WORK_NUMBER,
            WorkGroupTaskTable.Column.TEAM_NUMBER,
            WorkGroupTaskTable.Column.DEVICES,
            WorkGroupTaskTable.Column.INSPECT_FACES,
            WorkGroupTaskTable.Column.INSIDE_STATUS,
            WorkGroupTaskTable.Column.SOURCE,
            WorkGroupTaskTable.Column.PLACE,
            WorkGroupTaskTable.Column.TEAMWORKERS,
            WorkGroupTaskTable.Column.RISKLEVEL,
            WorkGroupTaskTable.Column.POWEROFF
    };

    /**
     * Column name constants shared by the schema, the column list and the DAO's selections.
     * Implementing BaseColumns adds its _ID and _COUNT constants to this class, but this table's
     * key column is id.
     */
    public static class Column implements BaseColumns {
        public static final String ID = "id";
        public static final String WORK_ID = "work_id";
        public static final String WORK_SHEET_NO = "work_sheet_no";
        public static final String WORK_NO_TYPE = "work_no_type";
        public static final String CHARGE_UID = "charge_uid";
        public static final String CHARGE_NAME = "charge_name";
        public static final String ORG_ID = "orgId";
        public static final String WORK_AREA_NAME = "workAreaName";
        public static final String TEAM_NAME = "teamName";
        public static final String CITY_ORG_ID = "city_org_id";
        public static final String CITY_ORG_NAME = "city_org_name";
        public static final String COUNTY_ORG_ID = "county_org_id";
        public static final String COUNTY_ORG_NAME = "county_org_name";
        public static final String ADDRESS = "address";
        public static final String PLAN_BEGIN_DATE = "plan_begin_date";
        public static final String PLAN_END_DATE = "plan_end_date";
        public static final String BEGIN_DATE = "begin_date";
        public static final String END_DATE = "end_date";
        public static final String BEGIN_GEO = "begin_geo";
        public static final String END_GEO = "end_geo";
        public static final String CURRENT_GEO = "current_geo";
        public static final String LATEST_BEGIN_DATE = "latest_begin_date";
        public static final String LATEST_END_DATE = "latest_end_date";
        public static final String LATEST_BEGIN_GEO = "latest_begin_geo";
        public static final String LATEST_END_GEO = "latest_end_geo";
        public static final String WORK_DURATION = "work_duration";
        public static final String MAX_DISTANCE = "max_distance";
        public static final String STATUS = "status";
        public static final String CREATE_TIME = "create_time";
        public static final String MODIFY_TIME = "modify_time";
        /**
         * Not in SELECT_COLUMNS. The DAO's insert and upsert paths write it, and the modify time
         * lookups use it only as a filter.
         */
        public static final String SYNCED = "synced";
        /**
         * Together with user_role_code, this keeps rows separate per login; most DAO reads and
         * updates match both columns against AppHelper's current values.
         */
        public static final String USER_ACCOUNT = "user_account";
        public static final String USER_ROLE_CODE = "user_role_code";
        public static final String FILES = "files";
        public static final String WORK_NUMBER = "work_number";
        public static final String TEAM_NUMBER = "team_number";
        public static final String DEVICES = "devices";
        public static final String INSPECT_FACES = "inspect_faces";
        public static final String INSIDE_STATUS = "inside_status";
        public static final String SOURCE = "source";
        public static final String PLACE = "place";
        public static final String TEAMWORKERS = "team_workers";
        public static final String RISKLEVEL = "risk_level";
        public static final String POWEROFF = "power_off";
    }
}
