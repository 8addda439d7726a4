/*
 * Holds the networking layer's shared constants: single-byte node addresses, integer result and
 * error codes, and the string keys, command names, event names and mode values that messages
 * carry. It has no methods and no state, and every member is public static final with a constant
 * value. The compiler therefore copies these values into each class that reads them, so a changed
 * value only takes effect in code that is compiled again. Some values repeat under two names, so a
 * comparison cannot tell those names apart.
 */
package com.selravia.sdk.net.utils;

/**
 * Nothing here depends on an instance; every member is reached through the class name.
 */
public class Constant {
	
	/**
	 * MEC is 0x00 and the addresses below are odd from 0x01 to 0x09. Every byte value in this
	 * group stays below 0x80, so each is non-negative as a Java byte and still compares equal
	 * after widening to int, with no masking.
	 */
	public static final byte MEC   =(byte)0x00;//MEC唯一节点地址
	public static final byte DBI  = (byte)0x01;//DBI数据库IEC104接口模块
	public static final byte PUI  = (byte)0x03;//PUI前端单元接口转发模块
	public static final byte CUI  = (byte)0x05;//CUI指挥单元接口转发模块
	public static final byte Dispatcher = (byte)0x07;//Dispatcher媒体调度模块
	public static final byte Dispatcher_Scheduler = (byte)0x09;//具有调度功能的媒体调度模块
	/**
	 * 0x27 is 39 and CommandExtender's 0x4B is 75; both lie outside the odd run from 0x01 to 0x09
	 * above.
	 */
	public static final byte CUSTOM_DBI = (byte)0x27;
	public static final byte CommandExtender  = (byte)0x4B;//扩展协议
	
	/**
	 * These stay int because 151 and 153 exceed the byte maximum of 127. Narrowed to a byte they
	 * become -105 and -103, so a byte taken from a buffer equals these only after it is masked
	 * with 0xFF.
	 */
	public static final int PU  =(151);//PU通讯单元，十进制151
	public static final int CU  =(153);//CU指挥台（管理台）通讯单元，十进制153
	
	/**
	 * Holds the same number as PU, written as decimal text. Nothing links the two, so a change to
	 * one has to be repeated by hand in the other.
	 */
	public static final String ROUTE_PU="151";
	
	/**
	 * The socket codes run without gaps from 0x2000 (8192) to 0x2005 (8197). They sit apart from
	 * the login codes starting at 0x1000 and the parse code at 0x3001.
	 */
	public static final int SOCKET_UNKOWN_ERROR =0x2000;
	public static final int SOCKET_SEND_ERROR =0x2001;
	public static final int SOCKET_RECV_ERROR =0x2002;
	public static final int SOCKET_CANNOT_GET_ANY_CHANNEL =0x2003;
	public static final int SOCKET_KEEP_ALIVE_FAILURE =0x2004;
	public static final int SOCKET_MY_SEND_QUEUE_FULL =0x2005;

	/**
	 * ERROR is -1 and the three success codes are 0, 1 and 2. Among these four, any result of 0 or
	 * above is a success. Many later codes share ERROR's negative sign, though.
	 */
	public static final int ERROR=(-1);
	public static final int SUCCESS=(0x00);//客户端与服务器交互的消息
	public static final int SUCCESS_SEND_FRAM=(0x01);//发送帧成功
	public static final int SUCCESS_RECV_FRAM=(0x02);//接受帧成功，接收数据成功
	
	/**
	 * When used as a charset name, Java resolves it without regard to case, so "utf-8" names the
	 * same charset as "UTF-8".
	 */
	public static final String UTF8="utf-8";
	
	
	/**
	 * The e-prefixed codes mix hex and decimal literals, so compare them by value. For example,
	 * eParseXML below is 16388, which is 0x4004, and shares this 0x40xx band with 0x4001 (16385)
	 * and 0x4010 (16400).
	 */
	public static final int eInvalidNC = 0X4001;
	public static final int eShortRecvBuffer =0X4010;
	public static final int eSEND=0X7007;
	public static final int eRECV=0X7008;
	public static final int eRECV_ZERO=0X7009;
	/**
	 * eRedirect_XML at 0x606F (24687) and eRedirect_ContentError at 0x6070 (24688) are adjacent.
	 * eRedirect_NoCUI at 0x61F8 (25080) sits apart from them.
	 */
	public static final int eRedirect_XML=0X606F;
	public static final int eRedirect_ContentError=0X6070;
	public static final int eRedirect_NoCUI=0X61F8;
	/**
	 * eManualStopReceive and eManualStopSend both equal 0x6007 (24583). A code equal to one
	 * matches both, and the two cannot both be case labels in one switch.
	 */
	public static final int eManualStopReceive=0X6007;
	public static final int eManualStopSend=0X6007;
	/**
	 * The user codes sit together in the 0x61xx band: 0x612D (24877), 0x612E (24878) and 0x6132
	 * (24882). eAUTHKEYINVALID is written in decimal as 24883, which is 0x6133, and eUSERFULL is
	 * 0x6134 (24884).
	 */
	public static final int ePASSWORDWRONG=0X6132;
	public static final int eUSERNOTEXIST=0X612D;
	public static final int eUSERINVACTIVE=0X612E;
	public static final int eUSERFULL=0X6134;
	public static final int eAUTHKEYINVALID=24883;
	/**
	 * 28775 is 0x7067. eSEND (0x7007, 28679) and eRECV above, and eIOEXCP 28885 (0x70D5),
	 * eSELECTOREXCP 28886 (0x70D6) and eUN_SUPPORT_DECODER 28887 (0x70D7) below, all fall in the
	 * same 0x70xx band.
	 */
	public static final int eChannelRebuild=28775;
	/**
	 * 6160 is 0x1810, the same value as ERROR_REOURCE_DATA_FLOW_OR_TIME_INSUFFICIENT further down,
	 * so the two names compare equal.
	 */
	public static final int eDATA_FLOW_OR_TIME_INSUFFICIENT=6160;
	/**
	 * 24680 is 0x6068, in the same 0x60xx band as the 0x6007 stop codes and eUNREACHABLE.
	 */
	public static final int eGetCommonParam=24680;
	public static final int eIOEXCP=28885;
	public static final int eSELECTOREXCP=28886;
	public static final int eUN_SUPPORT_DECODER=28887;
	/**
	 * 8707 is 0x2203, the same value as MSG_UNSUPPORT_OPERATION further down.
	 */
	public static final int eUN_SUPPORT_OPERATION=8707;
	public static final int eParseXML=16388;
	/**
	 * From here on the codes are negative. The values -1700 to -1710 form an unbroken run,
	 * completed near the end of the class. That run also holds GoToNext (-1702), ResourcesAchieved
	 * (-1703) and GoToPlay (-1706), which lack the e prefix, so neither the sign nor the range
	 * alone separates the e codes from them.
	 */
	public static final int eInvalidAddr=-1800;
	public static final int eReadStream=-1801;
	public static final int eInvalidDC=-50;
	/**
	 * eResponse (-1300) and eParsePort (-1301) are adjacent. eToken (-2000), eType (-2100) and
	 * eParsePackHead (-2200) step by 100.
	 */
	public static final int eMsgHead=-1000;
	public static final int eParseMsgHead=-1100;
	public static final int eParsePackHead=-2200;
	public static final int eParsePort=-1301;
	public static final int eResponse=-1300;
	public static final int eToken=-2000;
	public static final int eType=-2100;
	public static final int eSeeError=-1699;
	public static final int eForkDomainNode=-1704;
	public static final int eForkPeerUnit=-1705;
	public static final int eQueryLogicGroup=-1707;
	public static final int eQueryLogicGroupNodes=-1708;
	public static final int eQueryLogicGroupReses=-1709;
	public static final int eAVIFileError=-1710;
	public static final int NC_OFFSET = 0;
	
	/**
	 * Two fixed header lengths, 28 and 80. Like PUID_LENGTH (18) and STORAGE_HEAD_LENGTH (12)
	 * further down, each is written directly and not derived from another constant.
	 */
	public static final int MSG_HEAD_LEN_PEERUNIT = 28;
	public static final int MSG_HEAD_LEN_PLATFORM = 80;
	/**
	 * 65572 is 0x10024 and 65556 is 0x10014. Both exceed 0xFFFF (65535), so neither fits in 16
	 * bits and each needs a full int.
	 */
	public static final int CMDID_QUERY_CEFS_PICTURE = 65572;
	public static final int CMDID_QUERY_CEFS_RECORD = 65556;
	public static final int OFFLINE = 3;
	
	public static final String MOBILE_3G="MOBILE3G";
	
	/**
	 * From here to the end of the class, every string equals its own field name, so the name shows
	 * the exact text that is matched. The exceptions are RESOURCES_TYPE, TYPE_LAYER, D1_DEVIDE3,
	 * CFG_PTZ_SPEED and MsgName, plus the upper-case EVT_CUSTOM_CMD aliases near the end.
	 */
	public static final String CUID="CUID";
	public static final String DstID="DstID";
	public static final String SrcID="SrcID";
	public static final String SrcIDType="SrcIDType";
	public static final String DstRes="DstRes";
	public static final String Size="Size";
	public static final String Index="Index";
	public static final String Path="Path";
	public static final String Idx="Idx";
	public static final String FrameRate="FrameRate";
	public static final String BitRate="BitRate";
	public static final String Resolution="Resolution";
	public static final String Profile="Profile";
	public static final String Alg="Alg";
	
	public static final String SC="SC";
	public static final String Cnt="Cnt";
	public static final String ID="ID";
	public static final String PUIDSets="PUIDSets";
	public static final String PUID="PUID";
	public static final String DomainRoadSets="DomainRoadSets";
	
	public static final String Type="Type";
	public static final String EPID="EPID";
	public static final String Length="Length";
	
	public static final int PUID_LENGTH=18;
	public static final String ResIdx="ResIdx";
	public static final String Event="Event";
	public static final String Time="Time";
	public static final String Level="Level";
	public static final String Desc="Desc";
	public static final String ValidationType="ValidationType";
	
	/**
	 * Unlike the keys around them, these two values are lower-case words separated by a space, so
	 * they do not match their field names.
	 */
	public static final String RESOURCES_TYPE="resources type";
	public static final String TYPE_LAYER="type layer";
	
	public static final String VideoP2P="VideoP2P";
	public static final String AudioP2P="AudioP2P";
	
	public static final String DomainRoad="DomainRoad";
	public static final String Name="Name";
	public static final String Offset="Offset";
	public static final String Count="Count";
	public static final String OnlineUser="OnlineUser";
	public static final String LastRefreshTime="LastRefreshTime";
	public static final String OnlineDateTime="OnlineDateTime";
	public static final String RefreshInterval="RefreshInterval";
	
	
	public static final String EVT_SG_ManualRecord_Start = "EVT_SG_ManualRecord_Start";
	public static final String EVT_SG_ManualRecord_Stop = "EVT_SG_ManualRecord_Stop";
	public static final String EVT_SG_ManualSnapshot = "EVT_SG_ManualSnapshot";
	public static final String EVT_IV_SaveSnapshotOver = "EVT_IV_SaveSnapshotOver";
	
	public static final String EVT_OA_TeamTalkStatusChanged="EVT_OA_TeamTalkStatusChanged";
	public static final String EVT_ST_PowerOff = "EVT_ST_PowerOff";
	public static final String EVT_ST_EmergentAlert = "EVT_ST_EmergentAlert";
	public static final String EVT_ST_ButtonReleased = "EVT_ST_ButtonReleased";
	public static final String EVT_ST_BatteryLevelChanged = "EVT_ST_BatteryLevelChanged";
	public static final String EVT_GPS_SignalLost = "EVT_GPS_SignalLost";
	public static final String EVT_GPS_SignalResumed = "EVT_GPS_SignalResumed";
	
	//event
	public static final String EVT_PU_Online="EVT_PU_Online";
	/**
	 * Each BROADCAST_ value is a separate string from the matching EVT_ value, so a comparison
	 * with one never matches the other.
	 */
	public static final String BROADCAST_EVT_CU_Offline="BROADCAST_EVT_CU_Offline";
	public static final String EVT_CU_Offline="EVT_CU_Offline";
	public static final String BROADCAST_EVT_PU_ME_Offline="BROADCAST_EVT_PU_ME_Offline";
	public static final String EVT_CU_Online = "EVT_CU_Online";
	
	
	public static final String EVT_PU_Offline = "EVT_PU_Offline";
	//server
	public static final String EVT_Extender_User_Online="EVT_Extender_User_Online";
	public static final String EVT_Extender_User_Offline="EVT_Extender_User_Offline";
	public static final String EVT_Extender_MeetingRoom_Entered="EVT_Extender_MeetingRoom_Entered";
	public static final String EVT_Extender_Cooperative_Work="EVT_Extender_Cooperative_Work";
	public static final String EVT_Extender_MeetingRoom_Closed="EVT_Extender_MeetingRoom_Closed";
	public static final String EVT_Extender_MeetingRoom_Leaved="EVT_Extender_MeetingRoom_Leaved";
	public static final String EVT_Extender_MeetingRoom_Removed="EVT_Extender_MeetingRoom_Removed";
	public static final String EVT_CUSTOM_HC_CaseSwitch="EVT_CUSTOM_HC_CaseSwitch";
	public static final String EVT_CUSTOM_HC_ExecutorOnline="EVT_CUSTOM_HC_ExecutorOnline";
	
	//cmd
	public static final String CmdType="CmdType";
	
	public static final String CTL ="CTL";
	public static final String A_Dispatch="A_Dispatch";
	public static final String AUTO="AUTO";
	public static final String Prio="Prio";
	public static final String ChID="ChID";
	public static final String StreamType="StreamType";
	public static final String StreamTranMode="StreamTranMode";
	public static final String DstType="DstType";
	public static final String StartTime="StartTime";
	public static final String EndTime="EndTime";
	public static final String BeginTime="BeginTime";
	public static final String Date="Date";
	public static final String NoInSecond="NoInSecond";
	public static final String ReqData="ReqData";
	public static final String AMR="AMR";
	public static final String H264="H264";
	public static final String QCIF="QCIF";
	public static final String CIF="CIF";
	public static final String HD="HD";
	public static final String D1="D1";
	/**
	 * The value is "D1/3", containing a slash, and not the DEVIDE3 text of the field name.
	 */
	public static final String D1_DEVIDE3="D1/3";
	public static final String VGA="VGA";
	public static final String QVGA="QVGA";
	public static final String B_Mute="B_Mute";
	/**
	 * The single-letter prefixes A_ to F_ on A_Dispatch, B_Mute, C_Mix, D_GroupTalk, E_GroupCall
	 * and F_GroupMeeting are part of the string values themselves.
	 */
	public static final String D_GroupTalk="D_GroupTalk";
	public static final String C_Mix="C_Mix";
	public static final String CTL_Extender_SetAlias = "CTL_Extender_SetAlias";
	public static final String CTL_Extender_CreateTeam="CTL_Extender_CreateTeam";
	public static final String CTL_Extender_DeleteTeam="CTL_Extender_DeleteTeam";
	public static final String CTL_Extender_AddToTeam="CTL_Extender_AddToTeam";
	public static final String CTL_Extender_QueryTeamInfoList="CTL_Extender_QueryTeamInfoList";
	public static final String CTL_Extender_QueryTeamMemberList="CTL_Extender_QueryTeamMemberList";
	public static final String CTL_Extender_NotifyUserJoinMeeting = "CTL_Extender_NotifyUserJoinMeeting";
	public static final String E_GroupCall="E_GroupCall";
	public static final String F_GroupMeeting="F_GroupMeeting";
	
	public static final String OR="OR";
	public static final String REALTIME="REALTIME";
	public static final String RELAY="RELAY";
	public static final String TRANSCODE="TRANSCODE";
	public static final String VideoFlag="VideoFlag";
	public static final String AudioFlag="AudioFlag";
	public static final String GET="GET";
	public static final String SET="SET";
	public static final String OptID="OptID";
	public static final String ErrorCode="ErrorCode";
	public static final String IgnoreFlag="IgnoreFlag";
	public static final String CFG_ST_EnablePlatform="CFG_ST_EnablePlatform";
	public static final String CFG_ST_PUID="CFG_ST_PUID";
	public static final String CFG_ST_PlatformAddr="CFG_ST_PlatformAddr";
	public static final String CFG_ST_EnableNetKeeper="CFG_ST_EnableNetKeeper";
	public static final String CFG_ST_ResDescSets="CFG_ST_ResDescSets";
	public static final String CFG_ST_RegPsw="CFG_ST_RegPsw";
	public static final String CFG_IA_Encoder="CFG_IA_Encoder";
	public static final String CFG_OA_Encoder="CFG_OA_Encoder";
	
	public static final String CFG_IV_FrameRate="CFG_IV_FrameRate";
	public static final String CFG_IV_BitRate="CFG_IV_BitRate";
	public static final String CFG_IV_TextAdd="CFG_IV_TextAdd";
	public static final String CFG_COMMONRES_Desc="CFG_COMMONRES_Desc";
	
	public static final String STORAGE="STORAGE";
	public static final int STORAGE_HEAD_LENGTH=12;
	public static final String PICTURE="PICTURE";
	public static final String File="File";
	public static final String Upload="Upload";
	
	//SCHEDULER
	public static final String CTL_SCHEDULER_StartCall = "CTL_SCHEDULER_StartCall";
	public static final String CTL_SCHEDULER_StartStream = "CTL_SCHEDULER_StartStream";
	public static final String CTL_SCHEDULER_RequestTokenSets = "CTL_SCHEDULER_RequestTokenSets";
	public static final String CTL_SCHEDULER_StartTalk = "CTL_SCHEDULER_StartTalk";
	public static final String CTL_SCHEDULER_MRGetMode = "CTL_SCHEDULER_MRGetMode";
	public static final String CTL_SCHEDULER_MRGetPresider = "CTL_SCHEDULER_MRGetPresider";
	public static final String CTL_SCHEDULER_MRSetMode = "CTL_SCHEDULER_MRSetMode";
	public static final String CTL_SCHEDULER_MRSetPresider = "CTL_SCHEDULER_MRSetPresider";
	
	//会议室模式
	public static final int mute_mode = 0;
	public static final int group_call_mode = 1;
	public static final int broadcast_mode = 2;
	public static final int metting_mode = 3;
	public static final int discuss_mode = 4;
	
	//SG
	public static final String CTL_SG_QueryRecordDate = "CTL_SG_QueryRecordDate";
	/**
	 * Each PullMode and PushMode pair uses two distinct strings, so a match on one never matches
	 * the other.
	 */
	public static final String CTL_SG_CEFSVODFile_PullMode = "CTL_SG_CEFSVODFile_PullMode";
	public static final String CTL_SG_CEFSDownLoadSnapshot_PullMode = "CTL_SG_CEFSDownLoadSnapshot_PullMode";
	public static final String CTL_SG_CEFSVODFile_PushMode = "CTL_SG_CEFSVODFile_PushMode";
	public static final String CTL_SG_CEFSDownLoadSnapshot_PushMode = "CTL_SG_CEFSDownLoadSnapshot_PushMode";
	public static final String CTL_SG_DelRecordFiles = "CTL_SG_DelRecordFiles";
	public static final String CTL_SG_FAT32DownLoadFile_PushMode = "CTL_SG_FAT32DownLoadFile_PushMode";
	//OA
	public static final String CTL_OA_GetTeamTalkToken = "CTL_OA_GetTeamTalkToken";
	public static final String CTL_OA_StartGroupTalk_PushMode = "CTL_OA_StartGroupTalk_PushMode";
	public static final String CTL_OA_StartTeamTalk_PushMode = "CTL_OA_StartTeamTalk_PushMode";
	public static final String CTL_OA_StartMeetingTalk_PushMode = "CTL_OA_StartMeetingTalk_PushMode";
	public static final String CTL_OA_StartTalk_PushMode = "CTL_OA_StartTalk_PushMode";
	public static final String CTL_OA_StartTalk_PullMode = "CTL_OA_StartTalk_PullMode";
	public static final String CTL_OA_StartCall_PullMode = "CTL_OA_StartCall_PullMode";
	public static final String CTL_OA_StartCall_PushMode = "CTL_OA_StartCall_PushMode";
	
	//COMMONRES
	public static final String CTL_COMMONRES_StartStream_PullMode = "CTL_COMMONRES_StartStream_PullMode";
	public static final String CTL_COMMONRES_StartStream_PushMode = "CTL_COMMONRES_StartStream_PushMode";
	
	//CUI
	public static final String CTL_CUI_QueryPUIDSets = "CTL_CUI_QueryPUIDSets";
	public static final String CTL_CUI_QueryPUIDRes = "CTL_CUI_QueryPUIDRes";
	public static final String CTL_CUI_QueryOnlineUsers = "CTL_CUI_QueryOnlineUsers";
	public static final String CTL_CUI_QueryDomainRoad = "CTL_CUI_QueryDomainRoad";
	public static final String CTL_CUI_QueryLogicGroupInfo = "CTL_CUI_QueryLogicGroupInfo";
	public static final String CTL_CUI_QueryLogicGroupNode = "CTL_CUI_QueryLogicGroupNode";
	public static final String CTL_CUI_QueryLogicGroupResource = "CTL_CUI_QueryLogicGroupResource";
	public static final String CTL_CUI_SendCustomEvent = "CTL_CUI_SendCustomEvent";
	
	//SC
	public static final String CTL_SC_UploadFile = "CTL_SC_UploadFile";
	public static final String CTL_SC_DownLoadFile = "CTL_SC_DownLoadFile";
	public static final String CTL_SC_VODFile = "CTL_SC_VODFile";
	public static final String CTL_SC_QueryFiles = "CTL_SC_QueryFiles";
	public static final String CTL_SC_DelFile = "CTL_SC_DelFile";
	public static final String CTL_SC_QueryIVDateFiles = "CTL_SC_QueryIVDateFiles";
	
	//SG
	public static final String CTL_SG_TransparenceCom = "CTL_SG_TransparenceCom";
	
	//IV
	public static final String CTL_IV_StartKeyFrame = "CTL_IV_StartKeyFrame";
	
	/**
	 * The value ends in "Speed" with lower-case letters, while the field name is all upper case.
	 * String comparison is case-sensitive, so the value, not the name, is what matches.
	 */
	public static final String CFG_PTZ_SPEED = "CFG_PTZ_Speed";
	
	//PTZ
	public static final String CTL_PTZ_StartTurnUp = "CTL_PTZ_StartTurnUp";
	public static final String CTL_PTZ_StartTurnDown = "CTL_PTZ_StartTurnDown";
	public static final String CTL_PTZ_StartTurnLeft = "CTL_PTZ_StartTurnLeft";
	public static final String CTL_PTZ_StartTurnRight = "CTL_PTZ_StartTurnRight";
	public static final String CTL_PTZ_StopTurn = "CTL_PTZ_StopTurn";
	public static final String CTL_PTZ_MakeFocusFar = "CTL_PTZ_MakeFocusFar";
	public static final String CTL_PTZ_MakeFocusNear = "CTL_PTZ_MakeFocusNear";
	public static final String CTL_PTZ_StopFocusMove = "CTL_PTZ_StopFocusMove";
	public static final String CTL_PTZ_ZoomInPicture = "CTL_PTZ_ZoomInPicture";
	public static final String CTL_PTZ_ZoomOutPicture = "CTL_PTZ_ZoomOutPicture";
	public static final String CTL_PTZ_StopPictureZoom = "CTL_PTZ_StopPictureZoom";
	public static final String CTL_PTZ_StopApertureZoom = "CTL_PTZ_StopApertureZoom";
	public static final String CTL_PTZ_AugmentAperture = "CTL_PTZ_AugmentAperture";
	public static final String CTL_PTZ_MinishAperture = "CTL_PTZ_MinishAperture";
	public static final String CTL_PTZ_SetPresetPos = "CTL_PTZ_SetPresetPos";
	public static final String CTL_PTZ_MoveToPresetPos = "CTL_PTZ_MoveToPresetPos";
	public static final String PresetPos = "PresetPos";
	public static final String Speed = "Speed";
	public static final String Direction = "Direction";
	public static final String Degree = "Degree";
	
	//WM
	public static final String CTL_WM_GetNetworkInfo = "CTL_WM_GetNetworkInfo";
	public static final String SignalDegree = "SignalDegree";
	//ST
	public static final String CTL_ST_BindCUID = "CTL_ST_BindCUID";
	public static final String CTL_ST_SetTime = "CTL_ST_SetTime";
	public static final String CTL_ST_GetTime = "CTL_ST_GetTime";
	public static final String CTL_ST_GetBindedCUID = "CTL_ST_GetBindedCUID";
	//Extender
	public static final String MsgName = "Name";
	public static final String TeamInfoList = "TeamInfoList";
	public static final String TeamInfo = "TeamInfo";
	public static final String TeamMemberList = "TeamMemberList";
	public static final String TeamMember = "TeamMember";
	public static final String TeamIdx = "TeamIdx";
	public static final String Alias = "Alias";
	
	public static final String CUCommonMsgReq = "CUCommonMsgReq";
	public static final String ObjSets = "ObjSets";
	public static final String ObjType = "ObjType";
	public static final String ObjID = "ObjID";
	public static final String Media = "Media";
	public static final String Param = "Param";
	public static final String NetworkSubMode = "NetworkSubMode";
	
	public static final String CUCustomMsgReq = "CUCustomMsgReq";
	public static final String Msg="Msg";
	public static final String P2P="P2P";
	public static final String P2PRequestType="P2PRequestType";
	
	public static final String Enable="Enable";
	public static final String Active="Active";
	public static final String Accepted="Accepted";
	public static final String HangUp="HangUp";
	public static final String Mode="Mode";
	public static final String Session="Session";
	
	public static final String ExecSQLReq = "ExecSQLReq";
	public static final String SQL="SQL";
	public static final String SQLResult="SQLResult";
	
	public static final String ParentNode_Index="ParentNode_Index";
	public static final String NodeIndex="NodeIndex";
	public static final String LogicMode="LogicMode";
	
	public static final String NUErrorCode="NUErrorCode";
	
	//API
	public static final String CFG_OA_Decoder="CFG_OA_Decoder";
	public static final String CFG_OA_DecoderProducerID="CFG_OA_DecoderProducerID";
	public static final String CFG_SG_FileSystemType="CFG_SG_FileSystemType";
	public static final String CFG_IV_EnableStreamType="CFG_IV_EnableStreamType";
	public static final String CFG_IV_AddText="CFG_IV_AddText";
	
	public static final String MPEG4="MPEG4";
	
	public static final String SystemName = "SystemName";
	public static final String SystemDescription = "SystemDescription";
	public static final String Description = "Description";
	
	/**
	 * 24578 is 0x6002, in the 0x60xx band with the 0x6007 stop codes and separate from
	 * LOGIN_UNREACHABLE at 0x1000.
	 */
	public static final int eUNREACHABLE = 24578;         //服务器不可达
	
	public static final String LogicGroup = "LogicGroup";
	public static final String Node = "Node";
	public static final String Res = "Res";
	public static final String ResDesc = "ResDesc";
	public static final String Src = "Src";
	public static final String SourceIP = "SourceIP";
	public static final String SourcePort = "SourcePort";
	
	public static final String ClientType="ClientType";
	
	/**
	 * 0x4000 (16384) is one below eInvalidNC at 0x4001.
	 */
	public static final int DEVICE_OPERATION_ERROR = 0x4000; //设备上消息失败
	/**
	 * 0x2203 is 8707, the same value as eUN_SUPPORT_OPERATION above.
	 */
	public static final int MSG_UNSUPPORT_OPERATION = 0X2203;
	/**
	 * ERROR_UNSUPPORT_OPERATION and ERROR_REOURCE_OVERFLOW both equal 0x1806 (6150). A code of
	 * 6150 matches both names, and they cannot be two case labels of one switch.
	 */
	public static final int ERROR_UNSUPPORT_OPERATION = 0X1806;
	public static final int ERROR_REOURCE_UNSUPPORT = 0X1802;
	public static final int ERROR_REOURCE_CONSISTENT = 0X1801;
	
	/**
	 * The resource codes are hex, from 0x1801 (6145) to 0x1810 (6160), so 0x180A to 0x180F do not
	 * appear and 0x1810 directly follows 0x1809.
	 */
	public static final int ERROR_REOURCE_INVALID_RES = 0X1807;
	public static final int ERROR_REOURCE_INVALID_PARAM = 0X1808;
	public static final int ERROR_REOURCE_AUTHORIZE = 0X1804;
	public static final int ERROR_REOURCE_OVERFLOW = 0X1806;
	public static final int ERROR_REOURCE_DATA_FLOW_OR_TIME_INSUFFICIENT = 0X1810;
	public static final int ERROR_REOURCE_READ = 0X1803;
	public static final int ERROR_REOURCE_OVERLAP = 0X1805;
	
	public static final int ERROR_REOURCE_INVALID_FORMAT = 0X1809;
	
	/**
	 * 0x2209 is 8713, in the 0x22xx band with MSG_UNSUPPORT_OPERATION at 0x2203.
	 */
	public static final int ERROR_NC_TIME_OUT = 0X2209;
	
	/**
	 * 65535 is 0xFFFF, the largest unsigned 16-bit value.
	 */
	public static final int ERROR_UNKOWN = 65535;
	
	//登录错误码
	public static final int LOGIN_UNREACHABLE = 0x1000;
	public static final int LOGIN_UNKOWN_ERROR = 0x1001;
	public static final int LOGIN_PASSWORD_ERROR = 0x1002;
	public static final int LOGIN_PUID_NOTEXIST =  0x1003;
	public static final int LOGIN_PUID_DISABLE = 0x1004;
	public static final int LOGIN_POST_INVALID = 0x1005;
	/**
	 * Listed before 0x1006, but only the values matter here, not the order of the lines.
	 */
	public static final int LOGIN_PRODUCER_ID_INVALID = 0x1007;
	public static final int LOGIN_PU_IS_FULL = 0x1006;
	public static final int LOGIN_ALREADY_ONLINE = 0x1008;
	public static final int LOGIN_DVCID_EXIST = 0x1009;
	public static final int LOGIN_CLOSE_BY_SERVER = 0x1100;
	public static final int LOGIN_VERSION_INVALID = 0X1010;
	public static final int LOGIN_REDIRECT_ERROR = 0X1011;
	public static final int LOGIN_INVALID_ADDR = 0X1014;
	public static final int LOGIN_CHANNEL_REBUILD = 0X1015;
	public static final int LOGIN_INVALID_TOKEN = 0X1016;
	public static final int LOGIN_SERVER_NO_REPLY = 0X1017;
	
	
	
	/**
	 * These two, 0x1012 and 0x1013, fill the gap between LOGIN_REDIRECT_ERROR (0x1011) and
	 * LOGIN_INVALID_ADDR (0x1014).
	 */
	public static final int LOGIN_USER_INACTIVE = 0X1012;
	public static final int LOGIN_USER_NOT_EXIST = 0X1013;
	
	
	/**
	 * 0x3001 is 12289 and ERROR_SHOULD_CONTINUE's 0x4051 is 16465.
	 */
	public static final int MSG_PARSE_ERROR = 0X3001;
	public static final int ERROR_SHOULD_CONTINUE = 0X4051;
	

	//对讲错误
	public static final int ERROR_SESSION_CANCEL = 0Xff0002;
	public static final int ERROR_THREAD_CLOSE = 0Xff0003;
	public static final int ERROR_CU_NOT_LOGIN = 0Xff0004;
	public static final int ERROR_MINICALL_PHONENUM_EMPTY = 0Xff0005;
	//通道错误
	public static final int ERROR_REOURCE_IN_USE = 0X4012;
	
    
    /**
     * Unlike most keys here, these two are lower-case with underscores, and each value equals its
     * field name.
     */
    public static final String key_pu_name="key_pu_name";//前端设备名称
    public static final String key_camera1_name="key_camera1_name";//讯道的名称
    
    public static final String Status = "Status";
    public static final String Result = "Result";
    
    public static final String IP = "IP";
    public static final String Port = "Port";
    
    /**
     * eForkPeerUnitsRes (-1700) and eForkPeerUnitRes (-1701) open the -1700 run begun above. Their
     * names differ only by the letter s, and their values by one.
     */
    public static final int eForkPeerUnitsRes = -1700;
    public static final String RspData = "RspData";
    
    public static final int eForkPeerUnitRes = -1701;
    /**
     * GoToNext, ResourcesAchieved and GoToPlay take -1702, -1703 and -1706, between the e-prefixed
     * fork and query codes, so any range test over -1700 to -1710 catches them too.
     */
    public static final int GoToNext = -1702;
    public static final int ResourcesAchieved = -1703;
    public static final int GoToPlay = -1706;
	public static final String Token = "Token";
	public static final String TokenNum = "TokenNum";
	public static final String Identity = "Identity";
	public static final String Station = "Station";
	public static final String Value = "Value";
	public static final String ResName = "ResName";
	public static final String ResType = "ResType";
	
	public static final String Remark="Remark";
	
	public static final String UserName="UserName";
	public static final String Password="Password";
	
	//===========接收JSON字段
	public static final String Notify="Notify";
	
	public static final String Cmd="Cmd";
	
	public static final String Extend="Extend";
	public static final String ExtendReason="ExtendReason";
	public static final String Reason="Reason";
	
	//===============接收的Notify
	public static final String EVT_CUSTOM_CMD_UploadVideo="EVT_CUSTOM_CMD_UploadVideo";
	public static final String EVT_CUSTOM_CMD_Create_Team="EVT_CUSTOM_CMD_Create_Team";
	public static final String EVT_CUSTOM_CMD_Delete_Team="EVT_CUSTOM_CMD_Delete_Team";
	public static final String EVT_CUSTOM_CMD_AcquireSpeakRights="EVT_CUSTOM_CMD_AcquireSpeakRights";
	public static final String EVT_CUSTOM_CMD_SwitchCamera="EVT_CUSTOM_CMD_SwitchCamera";
	public static final String EVT_CUSTOM_CMD_MessageSended="EVT_CUSTOM_CMD_MessageSended";
	/**
	 * Holds the same string as EVT_CUSTOM_CMD_MessageSended, so the two names compare equal.
	 */
	public static final String EVT_CUSTOM_CMD_MESSAGE_SENDED="EVT_CUSTOM_CMD_MessageSended";
	
	public static final String EVT_CUSTOM_CMD_StartTeamTalkFeedback = "EVT_CUSTOM_CMD_StartTeamTalkFeedback";
	
	public static final String EVT_CUSTOM_CMD_SyncTeamTalkInfo = "EVT_CUSTOM_CMD_SyncTeamTalkInfo";
	
	public static final String EVT_CUSTOM_CMD_InviteToP2PTalkRequest="EVT_CUSTOM_CMD_InviteToP2PTalkRequest";
	public static final String EVT_CUSTOM_CMD_InviteToP2PTalkResponse="EVT_CUSTOM_CMD_InviteToP2PTalkResponse";
	public static final String EVT_CUSTOM_CMD_StopP2PTalk="EVT_CUSTOM_CMD_StopP2PTalk";
	/**
	 * These three upper-case names repeat the strings of the three camel-case fields just above,
	 * so each pair compares equal.
	 */
	public static final String EVT_CUSTOM_CMD_INVITE_TO_P2P_TALK_REQUEST="EVT_CUSTOM_CMD_InviteToP2PTalkRequest";
	public static final String EVT_CUSTOM_CMD_INVITE_TO_P2P_TALK_RESPONSE="EVT_CUSTOM_CMD_InviteToP2PTalkResponse";
	public static final String EVT_CUSTOM_CMD_STOP_P2P_TALK="EVT_CUSTOM_CMD_StopP2PTalk";
	
	/**
	 * This upper-case name has no camel-case twin in the class. Its text is
	 * EVT_CUSTOM_CMD_StartP2PTalkFeedback.
	 */
	public static final String EVT_CUSTOM_CMD_START_P2P_TALK_FEEDBACK="EVT_CUSTOM_CMD_StartP2PTalkFeedback";//对讲反馈
	/**
	 * This camel-case name has no upper-case alias, so it is the only name for its string.
	 */
	public static final String EVT_CUSTOM_CMD_SyncMediaInfo="EVT_CUSTOM_CMD_SyncMediaInfo";
}
