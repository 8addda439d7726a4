package com.selravia.sdk.teamclient;

import android.content.Context;

import com.selravia.sdk.base.GlobalHelper;
import com.selravia.sdk.callbacks.Callbacks;
import com.selravia.sdk.mcuclient.MCUEntity;
import com.selravia.sdk.mpu.MPUHandler;
import com.selravia.sdk.net.NetClient;
import com.selravia.sdk.team.BindingUser;
import com.selravia.sdk.team.MeetingUser;
import com.selravia.sdk.team.TeamInfo;

import java.util.ArrayList;

/**
 * @Description 团队命令管理器
 */
public class TeamManager {
    private MCUEntity mcuEntity;
    private NetClient client;

    private Context context;

    /**
     * Grabs the MCU entity and the shared client once; the query and create methods later use
     * these cached references.
     */
    public TeamManager(Context context) {
        this.context = context;
        this.mcuEntity = MCUEntity.getInstance(context);
        client = GlobalHelper.getClient();
    }

    /**
     * 关闭会议
     *
     * @param conferenceIndex  会议索引
     * @param conferencePasswd 会议密码
     * @param cb               回掉
     */
    public void closeConference(String conferenceIndex, String conferencePasswd, Callbacks.NodeEventCallback cb) {
        // Each team command is sent by name, followed by the "Param" node and then alternating
        // attribute name/value pairs. Keep the pairs even and in order.
        com.selravia.sdk.team.TeamManager.sendCtlCommand(NetClient.getInstance(), "CTL_Extender_CloseConference", cb, "Param",
                "ConferenceIndex", conferenceIndex, "Password", conferencePasswd);
    }

    /**
     * 验证用户是否可以邀请到会议里面
     *
     * @param conferenceIndex  会议索引
     * @param conferencePasswd 会议密码
     * @param userName         要被邀请的人的用户名
     * @param creator          主持人
     * @return
     */
    public int checkConferenceUser(int conferenceIndex, String conferencePasswd, String userName, String creator) {
        // Returns -1 without touching the network when the MCU entity is not valid. Otherwise it
        // returns the client's own result code.
        if (mcuEntity.isValid()) {
            return GlobalHelper.getClient().inviteToConference(conferenceIndex, conferencePasswd, userName, creator);
        } else {
            return -1;
        }
    }

    /**
     * 查询通信录
     *
     * @param orgIndex       部门索引
     * @param bindingUserset 绑定用户集合
     * @return
     */
    public int queryTeamList(int orgIndex, ArrayList<BindingUser> bindingUserset) {

        if (mcuEntity.isValid()) {
            return client.queryUsersStatus(orgIndex, bindingUserset);
        } else {
            return -1;
        }
    }

    /**
     * 查询所有团队
     *
     * @param cb       回调函数
     * @param userName 用户名称
     */
    public void queryTeamInfoList(Callbacks.NodeEventCallback cb, String userName) {
        com.selravia.sdk.team.TeamManager.sendCtlCommand(GlobalHelper.getClient(), "CTL_Extender_QueryTeamInfoList", cb, "Param",
                "UserName", userName);
    }

    /**
     * 查询某个团队正在进行的会议
     *
     * @param cb       回调函数
     * @param userName 用户名称
     */
    public void queryActiveConference(Callbacks.NodeEventCallback cb, String userName) {
        com.selravia.sdk.team.TeamManager.sendCtlCommand(GlobalHelper.getClient(), "CTL_Extender_GetActiveConference", cb, "Param",
                "Name", userName);
    }

    /**
     * 查询会议成员列表
     *
     * @param conferenceIndex   会议索引
     * @param bindingUsetset    用户列表
     * @return
     */
    public int queryConferenceList(int conferenceIndex, ArrayList<MeetingUser> bindingUsetset) {
        if (mcuEntity.isValid()) {
            return client.queryConferenceUsers(conferenceIndex, bindingUsetset);
        } else {
            return -1;
        }
    }

    /**
     * 绑定用户相关信息
     *
     * @param addr         本设备地址
     * @param port         本设备端口号
     * @param userName     绑定的用户名
     * @param puid         绑定的PUID
     * @param terminalType 终端类型
     * @param cb           回调函数
     */
    public void bindUser(String addr, int port, String userName, String puid, String terminalType, Callbacks.NodeEventCallback cb) {
        // Status is always sent as "1", and the session id is read from the client at call time.
        // The addr and port arguments are not sent.
        com.selravia.sdk.team.TeamManager.sendCtlCommand(client, "CTL_Extender_BindUser", cb, "Param", "UserName", userName, "PUID", puid,
                "Status", "1", "SessionID", client.getSessionId(), "TerminalType", terminalType);
    }

    /**
     * 加入会议室
     *
     * @param teaminfo 团队信息
     * @param userName 用户名
     * @param cb       回调函数
     */
    public void joinMeetingRoom(TeamInfo teaminfo, String userName, Callbacks.NodeEventCallback cb) {
        // Both the type and the index of the target team go into the command, so teaminfo must not
        // be null.
        com.selravia.sdk.team.TeamManager.sendCtlCommand(client, "CTL_Extender_JoinMeetingRoom", cb, "Param", "UserName", userName,
                "DstType", teaminfo.type, "DstIndex", teaminfo.index);
    }

    /**
     * Removes one user from a conference. The index and password are passed as strings, unlike in
     * checkConferenceUser.
     */
    public void removeUserFromConference(String strConferIndex, String strPwd, String strUserName, Callbacks.NodeEventCallback cb) {
        com.selravia.sdk.team.TeamManager.sendCtlCommand(client, "CTL_Extender_RemoveUserFromConference", cb, "Param",
                "ConferenceIndex", strConferIndex, "Password", strPwd, "UserName", strUserName);
    }

    /**
     * 创建会议
     *
     * @param conferenceName   会议名称
     * @param conferencePasswd 会议密码
     * @param maxDuration      会议最长时间 秒
     * @param level            会议级别
     * @param allowRecord      是否允许录像
     * @param orgIndex         部门编号
     * @param bindingUsers     绑定用户集合
     * @return 0：成功
     */
    public int createConference(String conferenceName, String conferencePasswd, String creator, int maxDuration,
                                int level, boolean allowRecord, int orgIndex, String[] bindingUsers, int[] pConferenceIndex) {
        /*获取时间 秒*/
        return this.createAppointedConference(conferenceName, conferencePasswd, creator,
                System.currentTimeMillis() / 1000 + "", "0",
                maxDuration, level, allowRecord, orgIndex, bindingUsers, pConferenceIndex);
    }

    /**
     * The conference index is written into pConferenceIndex by the client. Returns -1 when the MCU
     * entity is not valid.
     */
    public int createAppointedConference(String conferenceName, String conferencePasswd, String creator, String appointTime, String beginTime,
                                         int maxDuration, int level, boolean allowRecord, int orgIndex, String[] bindingUsers, int[] pConferenceIndex) {
        if (mcuEntity.isValid()) {
            return client.createConference(conferenceName, conferencePasswd, creator, appointTime, beginTime,
                    maxDuration, level, allowRecord, orgIndex, bindingUsers, pConferenceIndex);
        } else {
            return -1;
        }
    }

    /**
     * 注册团队通知回调
     *
     * @param cb Callbacks.TeamNodeCallback
     */
    public void registerTeamCallback(Callbacks.TeamNodeCallback cb) {
        // Hands the callback to the MPU handler singleton, so it is set for the whole process
        // rather than for this manager.
        MPUHandler.getInstance().setNotifyTeamCallback(cb);
    }
}
