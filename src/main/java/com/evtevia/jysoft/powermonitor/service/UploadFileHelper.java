/*
 * Uploads task files saved in TaskDao to the server and records the result in the database and in
 * broadcasts. Syncs run as SyncData tasks, either hourly on a Timer or at once on a new thread,
 * and the isSync flag keeps one run from starting while another is active. Each run checks the
 * network, then uploads pending items one at a time with a blocking Volley request. Images are
 * compressed before upload, and after a successful upload the server's file paths are written back
 * into the item's JSON content. A token-invalid status ends the run and broadcasts token.invalid;
 * stopSync sets a flag that ends the run after the current response.
 */
package com.evtevia.jysoft.powermonitor.service;

import com.evtevia.jysoft.powermonitor.constant.Constants;
import android.content.Context;
import android.content.Intent;

import com.evtevia.jysoft.powermonitor.AppHelper;
import com.evtevia.jysoft.powermonitor.base.util.DateUtil;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.evtevia.jysoft.powermonitor.base.util.NetWorkUtil;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.evtevia.jysoft.powermonitor.base.volley.multipart.MultiPartJSONObjectRequest;
import com.evtevia.jysoft.powermonitor.base.volley.multipart.MultiPartStack;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.evtevia.jysoft.powermonitor.bean.TaskDataBean;
import com.evtevia.jysoft.powermonitor.bean.event.WorkMemberEvent;
import com.evtevia.jysoft.powermonitor.database.TaskDao;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class UploadFileHelper {

    private Context mContext;

    private TaskDao taskDao;

    /**
     * A single Timer runs the hourly schedule; once stopSync cancels it, it cannot be scheduled
     * again.
     */
    private Timer syncTimer;// 同步数据线程
    /**
     * Set only by stopSync and never cleared, so a stopped helper starts no new uploads.
     */
    private boolean stopSyncFlg = false;//同步数据flag
    /**
     * Set by the run that starts and cleared by completeSync or stopSync; while it is set, other
     * runs return at once.
     */
    private boolean isSync = false;// 当前是否在同步数据

    public UploadFileHelper(Context context) {
        mContext = context;
        taskDao = new TaskDao(context);
        syncTimer = new Timer();
    }


    /**
     * 开启同步数据线程
     */
    public void startSyncTimer() {
        // No delay and a period of 3600000 ms, so the first sync starts at once and then one
        // starts every hour.
        syncTimer.scheduleAtFixedRate(new SyncData(), 0, 3600000L);
    }

    public void startSync() {
        // Runs the same SyncData logic off the timer, on a new thread, for syncs triggered by
        // broadcasts.
        new Thread(new SyncData()).start();
    }

    /**
     * 关闭同步数据线程
     */
    public void stopSync() {
        // The flag is set first so an upload now waiting on a response returns false and the loop
        // ends.
        stopSyncFlg = true;
        syncTimer.cancel();
        syncTimer.purge();
        isSync = false;
    }

    /**
     * 同步数据完成
     */
    private void completeSync() {
        isSync = false;
    }

    private void uploadTaskFile() {
        LogUtil.d("开始上传任务文件");
        List<TaskDataBean> committingTaskDatas = taskDao.queryUnCommittedTaskDatas(2);
        if (committingTaskDatas != null && committingTaskDatas.size() > 0) {
            for (int i = 0; i < committingTaskDatas.size(); i++) {
                // Uploads run in order; a false result (stop requested or token invalid) skips the
                // rest of the list until the next run.
                if (!uploadFile(committingTaskDatas.get(i), i, committingTaskDatas.size())) {
                    break;
                }
            }
        } else {
            LogUtil.d("没有要上传的任务文件");
        }
    }

    /**
     * @param bean 数据实体
     * @param i    当前第几个
     * @param size 总个数
     * @return 是否继续上传后续文件
     */
    private boolean uploadFile(TaskDataBean bean, int i, int size) {
        RequestQueue mSingleQueue = null;
        try {
            JSONObject contentObj = new JSONObject(bean.getContent());
            String localPath = contentObj.optString("localPath");
            String fileType = contentObj.optString("fileExtend");
            File localFile = new File(localPath);
            String fileName = localFile.getName();
            // A record whose local file is gone is deleted and the loop moves on to the next item.
            if (!localFile.exists()) {
                taskDao.deleteTaskData(bean.getId());
                return true;
            }
            //压缩（只压缩图片，音频、视频原样上传）
            if ("1".equals(fileType) && bean.getFileType() == 2) {
                localFile = new Compressor(mContext)
                        .setMaxWidth(1080)
                        .setMaxHeight(1920)
                        .setQuality(100)
                        .compressToFile(localFile);
            } else if ("1".equals(fileType)) {
                localFile = new Compressor(mContext)
                        .setMaxWidth(1080)
                        .setMaxHeight(1920)
                        .setQuality(95)
                        .compressToFile(localFile);
            }
            Map<String, String> params = new HashMap<>();
            params.put("accessToken", AppHelper.getAccessToken());
            params.put("id", bean.getId());
            params.put("createDate", DateUtil.formatMs2String(bean.getCreateTime(), "yyyy-MM-dd HH:mm:ss"));
            params.put("fileExtend", fileType);
            // Each file gets its own queue, which is stopped in finally so no worker threads are
            // left behind.
            mSingleQueue = Volley.newRequestQueue(mContext, new MultiPartStack());
            String uploadUrl = null;
            // Category 1 goes to the worker upload URL with work fields; any other category goes
            // to the supervision URL with supervisionId.
            if (bean.getCategory() == 1) {
                uploadUrl = Constants.SERVICE_UPLOAD_WORKER_FILE;
                params.put("workId", bean.getTaskId());
                params.put("fileType", "" + bean.getFileType());
                params.put("uploadTime", "" + bean.getUploadTime());
                params.put("flag", String.valueOf(bean.getTimeType()));
            } else {
                uploadUrl = Constants.SERVICE_UPLOAD_FILE;
                params.put("supervisionId", bean.getTaskId());
            }
            LogUtil.d("上传的文件category:" + bean.getCategory());
            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            MultiPartJSONObjectRequest multiPartRequest = new MultiPartJSONObjectRequest(Request.Method.POST,
                    uploadUrl, future, future, params);
            // A 15000 ms timeout with no retries, matching the 15000 ms wait on the future below.
            multiPartRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1));
            multiPartRequest.addFileUpload("files", localFile);
            multiPartRequest.setShouldCache(false);
            mSingleQueue.add(multiPartRequest);

            // Blocks this sync thread until the response arrives; a timeout or error throws and is
            // handled in the catch below.
            JSONObject response = future.get(15000L, TimeUnit.MILLISECONDS);
            // Checked after the blocking wait, so a stop during the upload ends the loop without
            // writing the result.
            if (stopSyncFlg) {
                return false;
            }
            String status = response.optString("status");
            if ("0".equals(status)) {
                JSONObject respObj = response.optJSONObject("response");
                if (respObj != null) {
                    JSONArray filePathArray = respObj.optJSONArray("filePath");
                    // For file type 2 the response's "inspectFaces" value is posted on EventBus,
                    // whether or not file paths came back.
                    if(bean.getFileType()  == 2){
                        EventBus.getDefault().post(new WorkMemberEvent(respObj.optString("inspectFaces")));
                    }
                    if (filePathArray != null && filePathArray.length() > 0) {
                        // Only the first returned path is stored, under the fileName, thumbnail
                        // and face keys of the content JSON.
                        JSONObject filePathObj = filePathArray.optJSONObject(0);// 只取第一个文件
                        contentObj.put("fileName", filePathObj.optString("original"));
                        contentObj.put("thumbnail", filePathObj.optString("thumbnail"));
                        contentObj.put("face", filePathObj.optString("face"));
                        int updated = taskDao.updateTaskDataCommitted(bean.getId(), contentObj.toString());
                        LogUtil.d("上传文件成功，回写数据库状态，将状态改为已上传:" + updated);
                        // When no row is updated, types 0 and 2 are sent, as for a failed upload;
                        // otherwise types 1 and 3. The first type of each pair marks the last item
                        // in the list.
                        if (updated == 0) {
                            if (i >= size - 1) {
                                Intent intent1 = new Intent("com.evtevia.jysoft.powermonitor.pic.committed");
                                intent1.putExtra("type", 0);
                                mContext.sendBroadcast(intent1);

                            } else {
                                Intent intent1 = new Intent("com.evtevia.jysoft.powermonitor.pic.committed");
                                intent1.putExtra("type", 2);
                                intent1.putExtra("fileName", fileName);
                                mContext.sendBroadcast(intent1);
                            }
                        } else {
                            if (i >= size - 1) {
                                Intent intent1 = new Intent("com.evtevia.jysoft.powermonitor.pic.committed");
                                intent1.putExtra("type", 1);
                                mContext.sendBroadcast(intent1);
                            } else {
                                Intent intent1 = new Intent("com.evtevia.jysoft.powermonitor.pic.committed");
                                intent1.putExtra("type", 3);
                                mContext.sendBroadcast(intent1);
                            }
                        }
                    }
                }
            } else if ("-102".equals(status)) {
                mContext.sendBroadcast(new Intent("com.evtevia.jysoft.powermonitor.token.invalid"));
                return false;
            } else {
                // Other statuses leave the record pending; as with a failed upload, type 0 is sent
                // for the last item and type 2 with the file name for the others.
                if (i >= size - 1) {
                    Intent intent1 = new Intent("com.evtevia.jysoft.powermonitor.pic.committed");
                    intent1.putExtra("type", 0);
                    mContext.sendBroadcast(intent1);
                } else {
                    Intent intent1 = new Intent("com.evtevia.jysoft.powermonitor.pic.committed");
                    intent1.putExtra("type", 2);
                    intent1.putExtra("fileName", fileName);
                    mContext.sendBroadcast(intent1);
                }
            }
        } catch (Exception e) {
            // Any exception, including a JSON, compression or timeout error, sends type 4 only for
            // the last item and then returns true, so later files are still tried.
            if (i >= size - 1) {
                Intent intent1 = new Intent("com.evtevia.jysoft.powermonitor.pic.committed");
                intent1.putExtra("type", 4);
                mContext.sendBroadcast(intent1);
            }
        } finally {
            if (mSingleQueue != null) {
                mSingleQueue.stop();
            }
        }
        return true;
    }


    class SyncData extends TimerTask {

        @Override
        public void run() {
            LogUtil.d("开始上传任务文件线程");
            // The check and the set are not one atomic step, so this only stops runs that start
            // once another run has set the flag.
            if (isSync) {
                LogUtil.d("正在上传文件，放弃");
                return;
            }
            isSync = true;
            if (stopSyncFlg) {
                completeSync();
                return;
            }
            //无网络，停止上传
            if (!NetWorkUtil.isNetworkConnected()) {
                LogUtil.d("上传任务文件时无网络连接，停止上传");
                completeSync();
                return;
            }

            uploadTaskFile();

            completeSync();
        }
    }

}
