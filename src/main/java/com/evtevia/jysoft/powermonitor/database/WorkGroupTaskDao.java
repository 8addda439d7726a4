/*
 * Reads and writes rows of the work_group_task SQLite table, turning cursor rows into
 * WorkGroupTaskBean objects and beans into ContentValues. Most reads and writes are limited to the
 * current account and role code from AppHelper, so each login keeps its own task list;
 * deleteTaskByWorkId, deleteTaskByStatu and queryAllTask apply no such limit. Every method gets
 * the database through SQLHelper.getInstance(...).openDatabase() and calls closeDatabase() in a
 * finally block, so each call opens and releases the database on its own. Rows stored through
 * addOrUpdateTask are marked synced, and the min/max modify time lookups read only synced rows.
 * Database errors are logged and turned into false, null, 0 or an empty list rather than thrown.
 */
package com.evtevia.jysoft.powermonitor.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.text.TextUtils;

import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.base.util.CommonUtil;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.evtevia.jysoft.powermonitor.bean.WorkGroupTaskBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 作业指导任务表数据访问层
 *
 */
public class WorkGroupTaskDao extends ContextWrapper {

    /**
     * Passes the given context to ContextWrapper so that this DAO can be handed to
     * SQLHelper.getInstance as its own context.
     */
    public WorkGroupTaskDao(Context base) {
        super(base);
    }

    /**
     * 添加或更新任务
     *
     * @param value
     * @return
     */
    public boolean addOrUpdateTask(ContentValues value) {
        // Upserts by work id. It looks the task up for the current account and role through
        // getTaskById, updates that row if it exists, and otherwise inserts it through addTask;
        // both paths store SYNCED_TRUE. It returns false for a null value, when no row changed, or
        // when the update throws. getTaskById opens and closes the database by itself, so that
        // lookup finishes before the update opens the database again.
        boolean result = false;
        if (value != null) {
            // A missing or empty work id makes getTaskById return null, so the value falls through
            // to addTask and is inserted as a new row.
            String workId = value.getAsString(WorkGroupTaskTable.Column.WORK_ID);
            WorkGroupTaskBean task = getTaskById(workId);
            if (task != null) {
                // This is written into the caller's ContentValues, so the caller's object carries
                // the synced flag after the call.
                value.put(WorkGroupTaskTable.Column.SYNCED, WorkGroupTaskTable.SYNCED_TRUE);
                try {
                    // The where clause repeats the account and role match that getTaskById used,
                    // so only the row found for this login is changed. update returns the number
                    // of affected rows, and any count above zero counts as success.
                    result = SQLHelper.getInstance(WorkGroupTaskDao.this).openDatabase().update(WorkGroupTaskTable.TABLE_NAME, value, WorkGroupTaskTable.Column.WORK_ID + " = ? and " + WorkGroupTaskTable.Column.USER_ACCOUNT + " = ? and " + WorkGroupTaskTable.Column.USER_ROLE_CODE + " = ? ",
                            new String[]{workId, AppHelper.getAccount(), AppHelper.getRoleCode()}) > 0;
                } catch (Exception e) {
                    LogUtil.e("Exception", e);
                } finally {
                    SQLHelper.getInstance(WorkGroupTaskDao.this).closeDatabase();
                }
            } else {
                result = addTask(value, WorkGroupTaskTable.SYNCED_TRUE);
            }
        }
        return result;
    }

    /**
     * 添加任务
     *
     * @param value
     * @return
     */
    public boolean addTask(ContentValues value, int synced) {
        // Inserts one new row. It first stamps the caller's ContentValues with a fresh UUID
        // primary key, the current account and role code, and the given sync flag, overwriting any
        // values already there for those keys. These puts run before the try block, so a null
        // value throws to the caller instead of returning false.
        boolean result = false;
        value.put(WorkGroupTaskTable.Column.ID, CommonUtil.getUUID());
        value.put(WorkGroupTaskTable.Column.USER_ACCOUNT, AppHelper.getAccount());
        value.put(WorkGroupTaskTable.Column.USER_ROLE_CODE, AppHelper.getRoleCode());
        value.put(WorkGroupTaskTable.Column.SYNCED, synced);
        try {
            // SQLiteDatabase.insert returns the new row id, or -1 on failure, so anything above -1
            // is success. Calling again with the same ContentValues inserts another row, because a
            // new UUID is generated each time.
            result = SQLHelper.getInstance(WorkGroupTaskDao.this).openDatabase().insert(WorkGroupTaskTable.TABLE_NAME, null, value) > -1;
        } catch (Exception e) {
            LogUtil.e("", e);
        } finally {
            SQLHelper.getInstance(WorkGroupTaskDao.this).closeDatabase();
        }
        return result;
    }

    /**
     * 删除任务
     *
     * @param workId
     * @return
     */
    public boolean deleteTaskByWorkId(String workId) {
        // Deletes by work id alone, without the account and role filter that the updates use, so
        // rows with that work id are removed for every login. Returns true only if at least one
        // row was deleted.
        boolean result = false;
        try {
            result = SQLHelper.getInstance(WorkGroupTaskDao.this).openDatabase().delete(WorkGroupTaskTable.TABLE_NAME, WorkGroupTaskTable.Column.WORK_ID + " = ? ", new String[]{workId}) > 0;
        } catch (Exception e) {
            LogUtil.e("", e);
        } finally {
            SQLHelper.getInstance(WorkGroupTaskDao.this).closeDatabase();
        }
        return result;
    }

    /**
     * 批量删除任务
     *
     * @param status
     * @return
     */
    public boolean deleteTaskByStatu(int[] status) {
        // Builds an OR chain of status matches and deletes every row that matches any of them,
        // with no account or role filter. For {3, 4} the selection becomes "status = ?  or status
        // = ?  " with arguments ["3", "4"].
        boolean result = false;
        List<String> args = new ArrayList<>();
        String selection = "";
        // With a null or empty array, the selection stays an empty string and the argument array
        // is empty. SQLiteDatabase.delete treats that as no WHERE clause, so the whole table is
        // cleared.
        if (status != null && status.length > 0) {
            selection += WorkGroupTaskTable.Column.STATUS + " = ? ";
            args.add(status[0] + "");
            if (status.length > 1) {
                for (int i = 1; i < status.length; i++) {
                    selection += " or " + WorkGroupTaskTable.Column.STATUS + " = ? ";
                    args.add(status[i] + "");
                }
            }
            selection += " ";
        }
        // The list is copied into a String[] because the delete call binds its arguments by
        // position, one for each ? in order.
        String[] selectionArgs = new String[args.size()];
        args.toArray(selectionArgs);
        try {
            result = SQLHelper.getInstance(WorkGroupTaskDao.this).openDatabase().delete(WorkGroupTaskTable.TABLE_NAME, selection, selectionArgs) > 0;
        } catch (Exception e) {
            LogUtil.e("", e);
        } finally {
            SQLHelper.getInstance(WorkGroupTaskDao.this).closeDatabase();
        }
        return result;
    }

    /**
     * 更新任务
     *
     * @param workId
     * @param value
     * @return
     */
    public boolean updateTask(String workId, ContentValues value) {
        // Updates only the columns that value holds, for the current account and role. Unlike
        // addOrUpdateTask, it leaves the synced column unchanged unless value sets it. It returns
        // false without opening the database when workId is empty, or when value is null or has no
        // columns.
        boolean result = false;
        if (!TextUtils.isEmpty(workId) && value != null && value.size() != 0) {
            try {
                result = SQLHelper.getInstance(WorkGroupTaskDao.this).openDatabase().update(WorkGroupTaskTable.TABLE_NAME, value, WorkGroupTaskTable.Column.WORK_ID + " = ? and " + WorkGroupTaskTable.Column.USER_ACCOUNT + " = ? and " + WorkGroupTaskTable.Column.USER_ROLE_CODE + " = ? ",
                        new String[]{workId, AppHelper.getAccount(), AppHelper.getRoleCode()}) > 0;
            } catch (Exception e) {
                LogUtil.e("", e);
            } finally {
                SQLHelper.getInstance(WorkGroupTaskDao.this).closeDatabase();
            }
        }
        return result;
    }

    /**
     * 根据id查询任务
     *
     * @param workId
     * @return
     */
    public WorkGroupTaskBean getTaskById(String workId) {
        // A null or empty id returns before the database is opened, so no open/close pair runs.
        if (TextUtils.isEmpty(workId)) {
            return null;
        }
        Cursor c = null;
        try {
            // Columns are fetched in SELECT_COLUMNS order, which parseCursorTask depends on. If
            // several rows share the work id for this login, only the first row the cursor yields
            // is returned.
            c = SQLHelper.getInstance(WorkGroupTaskDao.this).openDatabase().query(WorkGroupTaskTable.TABLE_NAME, WorkGroupTaskTable.SELECT_COLUMNS, WorkGroupTaskTable.Column.WORK_ID + " = ? and " + WorkGroupTaskTable.Column.USER_ACCOUNT + " = ? and " + WorkGroupTaskTable.Column.USER_ROLE_CODE + " = ? ",
                    new String[]{workId, AppHelper.getAccount(), AppHelper.getRoleCode()}, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                // Returning here still runs the finally block, so the cursor is closed and the
                // database released after the bean is built.
                return parseCursorTask(c);
            }
        } catch (Exception e) {
            LogUtil.e("getTaskById Exception", e);
        } finally {
            if (c != null) {
                c.close();
            }
            SQLHelper.getInstance(WorkGroupTaskDao.this).closeDatabase();
        }
        return null;
    }

    /**
     * 根据状态查询任务
     *
     * @param status
     * @return
     */
    public List<WorkGroupTaskBean> queryAllTask(int[] status) {
        // Uses the same OR-chained status filter as deleteTaskByStatu but reads instead of
        // deleting, with no account or role filter and no ordering. A null or empty array leaves
        // the selection empty, so every row in the table is returned.
        List<String> args = new ArrayList<>();
        String selection = "";
        if (status != null && status.length > 0) {
            selection += WorkGroupTaskTable.Column.STATUS + " = ? ";
            args.add(status[0] + "");
            if (status.length > 1) {
                for (int i = 1; i < status.length; i++) {
                    selection += " or " + WorkGroupTaskTable.Column.STATUS + " = ? ";
                    args.add(status[i] + "");
                }
            }
            selection += " ";
        }
        String[] selectionArgs = new String[args.size()];
        args.toArray(selectionArgs);
        List<WorkGroupTaskBean> taskList = new ArrayList<>();
        Cursor c = null;
        try {
            c = SQLHelper.getInstance(WorkGroupTaskDao.this).openDatabase().query(WorkGroupTaskTable.TABLE_NAME, WorkGroupTaskTable.SELECT_COLUMNS, selection,
                    selectionArgs, null, null, null,
                    null);
            // moveToFirst is false on an empty result, so the method returns an empty list, never
            // null. If parsing fails partway, the rows built before the exception are still
            // returned.
            if (c != null && c.moveToFirst()) {
                do {
                    taskList.add(parseCursorTask(c));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            LogUtil.e("queryLastPageTask Exception", e);
        } finally {
            if (c != null) {
                c.close();
            }
            SQLHelper.getInstance(WorkGroupTaskDao.this).closeDatabase();
        }
        return taskList;
    }

    /**
     * 获取当前打开的任务
     *
     * @return
     */
    public WorkGroupTaskBean getWorkingTask() {
        // Finds a task with status STATUS_BEGIN for the current account and role. The query sets
        // no order, so if several such rows exist, SQLite decides which comes first. Returns null
        // when there is none or the query fails.
        Cursor c = null;
        try {
            c = SQLHelper.getInstance(WorkGroupTaskDao.this).openDatabase().query(WorkGroupTaskTable.TABLE_NAME, WorkGroupTaskTable.SELECT_COLUMNS, WorkGroupTaskTable.Column.STATUS + " = ? and " + WorkGroupTaskTable.Column.USER_ACCOUNT + " = ? and " + WorkGroupTaskTable.Column.USER_ROLE_CODE + " = ? ",
                    new String[]{"" + WorkGroupTaskTable.STATUS_BEGIN, AppHelper.getAccount(), AppHelper.getRoleCode()}, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                return parseCursorTask(c);
            }
        } catch (Exception e) {
            LogUtil.e("getWorkingTask Exception", e);
        } finally {
            if (c != null) {
                c.close();
            }
            SQLHelper.getInstance(WorkGroupTaskDao.this).closeDatabase();
        }
        return null;
    }

    /**
     * 最大更新时间
     *
     * @return
     */
    public long getMaxModifyTime() {
        // Returns the largest modify_time among this login's synced rows, or 0 when there are none
        // or the query fails.
        Cursor c = null;
        try {
            // The limit is added inside the orderBy argument, so the SQL ends in "modify_time desc
            // limit 1 offset 0" and only the newest row is fetched; the separate limit parameter
            // stays null.
            c = SQLHelper.getInstance(WorkGroupTaskDao.this).openDatabase().query(WorkGroupTaskTable.TABLE_NAME, new String[]{WorkGroupTaskTable.Column.MODIFY_TIME}, WorkGroupTaskTable.Column.USER_ACCOUNT + " = ? and " + WorkGroupTaskTable.Column.USER_ROLE_CODE + " = ? and " + WorkGroupTaskTable.Column.SYNCED + " = ? ",
                    new String[]{AppHelper.getAccount(), AppHelper.getRoleCode(), "" + WorkGroupTaskTable.SYNCED_TRUE}, null, null,
                    WorkGroupTaskTable.Column.MODIFY_TIME + " desc limit 1 offset 0 ", null);
            if (c != null && c.moveToFirst()) {
                // Column 0 is the only column fetched, modify_time.
                return c.getLong(0);
            }
        } catch (Exception e) {
            LogUtil.e("getMaxModifyTime Exception", e);
        } finally {
            if (c != null) {
                c.close();
            }
            SQLHelper.getInstance(WorkGroupTaskDao.this).closeDatabase();
        }
        return 0;
    }

    /**
     * 最小更新时间
     *
     * @return
     */
    public long getMinModifyTime() {
        // Works like getMaxModifyTime but sorts in ascending order, so it returns the oldest
        // synced modify_time for this login, or 0.
        Cursor c = null;
        try {
            c = SQLHelper.getInstance(WorkGroupTaskDao.this).openDatabase().query(WorkGroupTaskTable.TABLE_NAME, new String[]{WorkGroupTaskTable.Column.MODIFY_TIME}, WorkGroupTaskTable.Column.USER_ACCOUNT + " = ? and " + WorkGroupTaskTable.Column.USER_ROLE_CODE + " = ? and " + WorkGroupTaskTable.Column.SYNCED + " = ? ",
                    new String[]{AppHelper.getAccount(), AppHelper.getRoleCode(), "" + WorkGroupTaskTable.SYNCED_TRUE}, null, null,
                    WorkGroupTaskTable.Column.MODIFY_TIME + " asc limit 1 offset 0 ", null);
            if (c != null && c.moveToFirst()) {
                return c.getLong(0);
            }
        } catch (Exception e) {
            LogUtil.e("getMinModifyTime Exception", e);
        } finally {
            if (c != null) {
                c.close();
            }
            SQLHelper.getInstance(WorkGroupTaskDao.this).closeDatabase();
        }
        return 0;
    }

    /**
     * 查询指定更新时间范围内的任务
     *
     * @param maxModifyTime
     * @param minModifyTime
     * @return
     */
    public List<WorkGroupTaskBean> queryRangeTask(long maxModifyTime, long minModifyTime, int[] status) {
        // Lists this login's tasks, newest modify_time first, optionally filtered by status and by
        // an inclusive modify_time window. A bound of 0 or less is left out of the query, so
        // passing 0 for both returns every task with the matching statuses.
        LogUtil.d("queryRangeTask");
        List<WorkGroupTaskBean> taskList = new ArrayList<>();
        Cursor c = null;
        try {
            String selection = WorkGroupTaskTable.Column.USER_ACCOUNT + " = ? and " + WorkGroupTaskTable.Column.USER_ROLE_CODE + " = ? ";
            List<String> args = new ArrayList<>();
            args.add(AppHelper.getAccount());
            args.add(AppHelper.getRoleCode());
            if (status != null && status.length > 0) {
                // The status alternatives are wrapped in parentheses so the ORs form a single
                // term; without them, AND would bind tighter and rows of other logins could match.
                // For status {2, 3}, min 100 and max 200, the clause reads account = ? and role =
                // ? and (status = ? or status = ?) and modify_time >= ? and modify_time <= ?, with
                // arguments [account, role, "2", "3", "100", "200"].
                selection += " and (" + WorkGroupTaskTable.Column.STATUS + " = ? ";
                args.add(status[0] + "");
                if (status.length > 1) {
                    for (int i = 1; i < status.length; i++) {
                        selection += " or " + WorkGroupTaskTable.Column.STATUS + " = ? ";
                        args.add(status[i] + "");
                    }
                }
                selection += ") ";
            }
            if (minModifyTime > 0) {
                selection += " and " + WorkGroupTaskTable.Column.MODIFY_TIME + " >= ? ";
                args.add(minModifyTime + "");
            }
            if (maxModifyTime > 0) {
                selection += " and " + WorkGroupTaskTable.Column.MODIFY_TIME + " <= ? ";
                args.add(maxModifyTime + "");
            }
            String[] selectionArgs = new String[args.size()];
            args.toArray(selectionArgs);
            c = SQLHelper.getInstance(WorkGroupTaskDao.this).openDatabase().query(WorkGroupTaskTable.TABLE_NAME, WorkGroupTaskTable.SELECT_COLUMNS, selection,
                    selectionArgs.length > 0 ? selectionArgs : null, null, null, WorkGroupTaskTable.Column.MODIFY_TIME + " desc ",
                    null);
            if (c != null && c.moveToFirst()) {
                do {
                    taskList.add(parseCursorTask(c));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            LogUtil.e("queryRangeTask Exception", e);
        } finally {
            if (c != null) {
                c.close();
            }
            SQLHelper.getInstance(WorkGroupTaskDao.this).closeDatabase();
        }
        return taskList;
    }

    /**
     * 根据更新时间往前查询一定数量的任务
     *
     * @param modifyTime
     * @param pageCnt
     * @return
     */
    public List<WorkGroupTaskBean> queryLastPageTask(long modifyTime, int pageCnt, int[] status) {
        // Returns at most pageCnt tasks of this login whose modify_time is strictly below
        // modifyTime, newest first. Passing the smallest modify_time of one page therefore asks
        // for older rows. A modifyTime of 0 or less drops that bound, so the results start from
        // the newest task.
        List<WorkGroupTaskBean> taskList = new ArrayList<>();
        Cursor c = null;
        try {
            String selection = WorkGroupTaskTable.Column.USER_ACCOUNT + " = ? and " + WorkGroupTaskTable.Column.USER_ROLE_CODE + " = ? ";
            List<String> args = new ArrayList<>();
            args.add(AppHelper.getAccount());
            args.add(AppHelper.getRoleCode());
            if (status != null && status.length > 0) {
                selection += " and (" + WorkGroupTaskTable.Column.STATUS + " = ? ";
                args.add(status[0] + "");
                if (status.length > 1) {
                    for (int i = 1; i < status.length; i++) {
                        selection += " or " + WorkGroupTaskTable.Column.STATUS + " = ? ";
                        args.add(status[i] + "");
                    }
                }
                selection += ") ";
            }
            if (modifyTime > 0) {
                selection += " and " + WorkGroupTaskTable.Column.MODIFY_TIME + " < ? ";
                args.add(modifyTime + "");
            }
            String[] selectionArgs = new String[args.size()];
            args.toArray(selectionArgs);
            // pageCnt is added to the orderBy text; with pageCnt 20 the SQL ends in "modify_time
            // desc limit 20 offset 0".
            c = SQLHelper.getInstance(WorkGroupTaskDao.this).openDatabase().query(WorkGroupTaskTable.TABLE_NAME, WorkGroupTaskTable.SELECT_COLUMNS, selection,
                    selectionArgs, null, null,
                    WorkGroupTaskTable.Column.MODIFY_TIME + " desc limit " + pageCnt + " offset 0 ", null);
            if (c != null && c.moveToFirst()) {
                do {
                    taskList.add(parseCursorTask(c));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            LogUtil.e("queryLastPageTask Exception", e);
        } finally {
            if (c != null) {
                c.close();
            }
            SQLHelper.getInstance(WorkGroupTaskDao.this).closeDatabase();
        }
        return taskList;
    }

    /**
     * Reads the current cursor row by position, not by column name. The 41 reads must therefore
     * stay in exactly the order of WorkGroupTaskTable.SELECT_COLUMNS, and any column added,
     * removed or reordered there needs the same change here. Callers position the cursor first;
     * this method does not move it.
     */
    private WorkGroupTaskBean parseCursorTask(Cursor c) {
        WorkGroupTaskBean workGroupTask = new WorkGroupTaskBean();
        int index = 0;
        workGroupTask.setId(c.getString(index++));
        workGroupTask.setWorkId(c.getString(index++));
        workGroupTask.setOrgId(c.getString(index++));
        workGroupTask.setWorkAreaName(c.getString(index++));
        workGroupTask.setTeamName(c.getString(index++));
        workGroupTask.setCityOrgId(c.getString(index++));
        workGroupTask.setCityOrgName(c.getString(index++));
        workGroupTask.setCountyOrgId(c.getString(index++));
        workGroupTask.setCountyOrgName(c.getString(index++));
        workGroupTask.setWorkSheetNo(c.getString(index++));
        workGroupTask.setWorkNoType(c.getString(index++));
        workGroupTask.setChargeUid(c.getString(index++));
        workGroupTask.setChargeName(c.getString(index++));
        workGroupTask.setAddress(c.getString(index++));
        workGroupTask.setPlanBeginDate(c.getLong(index++));
        workGroupTask.setPlanEndDate(c.getLong(index++));
        workGroupTask.setBeginDate(c.getLong(index++));
        workGroupTask.setEndDate(c.getLong(index++));
        workGroupTask.setBeginGeo(c.getString(index++));
        workGroupTask.setEndGeo(c.getString(index++));
        workGroupTask.setCurrentGeo(c.getString(index++));
        workGroupTask.setLatestBeginDate(c.getLong(index++));
        workGroupTask.setLatestEndDate(c.getLong(index++));
        workGroupTask.setLatestBeginGeo(c.getString(index++));
        workGroupTask.setLatestEndGeo(c.getString(index++));
        workGroupTask.setWorkDuration(c.getLong(index++));
        workGroupTask.setMaxDistance(c.getFloat(index++));
        workGroupTask.setStatus(c.getInt(index++));
        workGroupTask.setCreateTime(c.getLong(index++));
        workGroupTask.setModifyTime(c.getLong(index++));
        workGroupTask.setFiles(c.getString(index++));
        workGroupTask.setWork_number(c.getString(index++));
        workGroupTask.setTeam_number(c.getString(index++));
        workGroupTask.setDevices(c.getString(index++));
        workGroupTask.setInspectFaces(c.getString(index++));
        workGroupTask.setInsideStatus(c.getString(index++));
        workGroupTask.setSource(c.getInt(index++));
        workGroupTask.setPlace(c.getString(index++));
        workGroupTask.setTeamWorkers(c.getString(index++));
        workGroupTask.setRiskLevel(c.getString(index++));
        workGroupTask.setPoweroff(c.getString(index++));
        return workGroupTask;
    }

    /**
     * workGroupTask对象转成任务ContentValues
     *
     * @param workGroupTask
     * @return
     */
    public ContentValues parseTaskBean(WorkGroupTaskBean workGroupTask) {
        // Builds ContentValues for an insert or update from a bean. It does not fill id,
        // user_account, user_role_code or synced, which addTask and addOrUpdateTask supply. It
        // also leaves out current_geo, work_number and team_number, so those keep their stored
        // values on update and stay NULL on insert. Returns null for a null bean, or if any getter
        // throws.
        if (workGroupTask == null) {
            return null;
        }
        try {
            ContentValues value = new ContentValues();
            value.put(WorkGroupTaskTable.Column.WORK_ID, workGroupTask.getWorkId());
            value.put(WorkGroupTaskTable.Column.WORK_SHEET_NO, workGroupTask.getWorkSheetNo());
            value.put(WorkGroupTaskTable.Column.WORK_NO_TYPE, workGroupTask.getWorkNoType());
            value.put(WorkGroupTaskTable.Column.CHARGE_UID, workGroupTask.getChargeUid());
            value.put(WorkGroupTaskTable.Column.CHARGE_NAME, workGroupTask.getChargeName());
            value.put(WorkGroupTaskTable.Column.ORG_ID, workGroupTask.getOrgId());
            value.put(WorkGroupTaskTable.Column.WORK_AREA_NAME, workGroupTask.getWorkAreaName());
            value.put(WorkGroupTaskTable.Column.TEAM_NAME, workGroupTask.getTeamName());
            value.put(WorkGroupTaskTable.Column.CITY_ORG_ID, workGroupTask.getCityOrgId());
            value.put(WorkGroupTaskTable.Column.CITY_ORG_NAME, workGroupTask.getCityOrgName());
            value.put(WorkGroupTaskTable.Column.COUNTY_ORG_ID, workGroupTask.getCountyOrgId());
            value.put(WorkGroupTaskTable.Column.COUNTY_ORG_NAME, workGroupTask.getCountyOrgName());
            value.put(WorkGroupTaskTable.Column.ADDRESS, workGroupTask.getAddress());
            value.put(WorkGroupTaskTable.Column.PLAN_BEGIN_DATE, workGroupTask.getPlanBeginDate());
            value.put(WorkGroupTaskTable.Column.PLAN_END_DATE, workGroupTask.getPlanEndDate());
            value.put(WorkGroupTaskTable.Column.BEGIN_DATE, workGroupTask.getBeginDate());
            value.put(WorkGroupTaskTable.Column.END_DATE, workGroupTask.getEndDate());
            value.put(WorkGroupTaskTable.Column.BEGIN_GEO, workGroupTask.getBeginGeo());
            value.put(WorkGroupTaskTable.Column.END_GEO, workGroupTask.getEndGeo());
            value.put(WorkGroupTaskTable.Column.LATEST_BEGIN_DATE, workGroupTask.getLatestBeginDate());
            value.put(WorkGroupTaskTable.Column.LATEST_END_DATE, workGroupTask.getLatestEndDate());
            value.put(WorkGroupTaskTable.Column.LATEST_BEGIN_GEO, workGroupTask.getLatestBeginGeo());
            value.put(WorkGroupTaskTable.Column.LATEST_END_GEO, workGroupTask.getLatestEndGeo());
            value.put(WorkGroupTaskTable.Column.WORK_DURATION, workGroupTask.getWorkDuration());
            value.put(WorkGroupTaskTable.Column.MAX_DISTANCE, workGroupTask.getMaxDistance());
            value.put(WorkGroupTaskTable.Column.STATUS, workGroupTask.getStatus());
            value.put(WorkGroupTaskTable.Column.CREATE_TIME, workGroupTask.getCreateTime());
            value.put(WorkGroupTaskTable.Column.MODIFY_TIME, workGroupTask.getModifyTime());
            value.put(WorkGroupTaskTable.Column.FILES, workGroupTask.getFiles());
            value.put(WorkGroupTaskTable.Column.DEVICES, workGroupTask.getDevices());
            value.put(WorkGroupTaskTable.Column.INSPECT_FACES, workGroupTask.getInspectFaces());
            value.put(WorkGroupTaskTable.Column.INSIDE_STATUS, workGroupTask.getInsideStatus());
            value.put(WorkGroupTaskTable.Column.SOURCE, workGroupTask.getSource());
            value.put(WorkGroupTaskTable.Column.PLACE, workGroupTask.getPlace());
            value.put(WorkGroupTaskTable.Column.TEAMWORKERS, workGroupTask.getTeamWorkers());
            value.put(WorkGroupTaskTable.Column.RISKLEVEL, workGroupTask.getRiskLevel());
            value.put(WorkGroupTaskTable.Column.POWEROFF, workGroupTask.getPoweroff());
            return value;
        } catch (Exception e) {
            LogUtil.e("", e);
        }
        return null;
    }
}
