/*
 * Sends extender control commands to the server and turns the XML replies into TeamInfo and
 * TeamMember lists. sendCtlCommand builds a CTL request addressed to the client's own EPID, adds
 * the given parameters and sends it asynchronously. The checked reply goes to a NodeEventCallback
 * together with the command name. queryTeamMembers sends the team member query for group teams
 * (type "0") or the conference user status query for anything else, and the reply is parsed by the
 * matching parser. Public static fields hold the lists, maps and current and selected team state
 * shared by every caller.
 */
package com.selravia.sdk.team;

import android.content.Context;
import android.util.Log;

import com.selravia.sdk.base.GlobalHelper;
import com.selravia.sdk.callbacks.Callbacks;
import com.selravia.sdk.callbacks.TeamCallback;
import com.selravia.sdk.net.NetClient;
import com.selravia.sdk.net.utils.Constant;
import com.selravia.sdk.net.utils.XmlParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.w3c.dom.Node;

public class TeamManager {

	public static List<TeamInfo> conferenceList = new ArrayList<TeamInfo>();
	public static List<TeamInfo> teamList = new ArrayList<TeamInfo>();
	
	/**
	 * TreeMap keeps member entries ordered by their string key.
	 */
	public static Map<String,TeamMember> teamMemberMap = new TreeMap<String,TeamMember>(); 
	public static Map<String,TeamMember> conferenceUserMap = new TreeMap<String,TeamMember>();
	
    public static String currentPuid;
    public static String currentSessionId;
    public static String currentAlias;
    public static String currentName;
    

    public static String defaultEmptyText = "";
    
    public static final String TYPE_INDIVIDUAL = "individual";
    public static final int MODE_ONE = 1;
    
    // 命令
	public static final String CMD_BIND_USER = "CTL_Extender_BindUser";
    public static final String CMD_QUERY_TEAM_INFO_LIST = "CTL_Extender_QueryTeamInfoList";
    public static final String CMD_JOIN_MEETING_ROOM = "CTL_Extender_JoinMeetingRoom";
    public static final String CMD_CLOSE_CONFERENCE = "CTL_Extender_CloseConference";
    public static final String CMD_CREATE_CONFERENCE = "CTL_Extender_CreateConference";
    public static final String CMD_QUERY_TEAM_MEMBER_LIST = "CTL_Extender_QueryTeamMemberList";
    public static final String CMD_GET_CONFERENCE_USERS = "CTL_Extender_GetConferenceUsers";
    public static final String CMD_GET_ACTIVE_CONFERENCE = "CTL_Extender_GetActiveConference";
    public static final String CMD_GET_CONFERENCE_USER_STATUS =  "CTL_Extender_GetConferenceUserStatus";
    public static final String CMD_REMOVE_USER_FROM_CONFERENCE = "CTL_Extender_RemoveUserFromConference";
	private static Context appContext;
	private static TeamMember selectedMember;
	
    public static final int FLAG_ON_INT = 1;
    public static final int FLAG_OFF_INT = 0;
    public static final String FLAG_OFF = "0";
    public static final String FLAG_ON = "1";
    
	public static TeamInfo currentTeam;
	public static TeamInfo currentConference;
	public static TeamInfo currentTarget;
	public static String selectedTeamId;
	public static String selectedMemberPuid;
	public static String selectedConferenceId;
	
	private static String cachedClientId;

    /**
     * Takes the first ConferenceList child and parses each Conference under it as a conference
     * (type "1"). It returns null rather than an empty list when either level is absent, so
     * callers must check for null.
     */
    public static List<TeamInfo> parseConferenceList(Node doc){
    	Vector<Node> vecNode=new Vector<Node>();
    	List<TeamInfo> returnList = null;
		int nRet=XmlParser.findChildNodes(doc, "ConferenceList", vecNode);
		if ((nRet!=0)&&(vecNode.size() != 0))
		{
			Node node = vecNode.elementAt(0);
			vecNode.clear();
			nRet=XmlParser.findChildNodes(node, "Conference", vecNode);
			if ((nRet!=0)&&(vecNode.size() != 0))
			{
				Iterator<Node> iter = vecNode.iterator();
				returnList = new ArrayList<TeamInfo>();
				while(iter.hasNext()){		
					TeamInfo teamInfo = parseTeamInfo(iter.next(), false);
					returnList.add(teamInfo);
				}
			}
		}
        return returnList;
    }
    
    /**
     * Same shape as parseConferenceList, but reads TeamInfoList and TeamInfo entries as group
     * teams (type "0").
     */
    public static List<TeamInfo> parseTeamList(Node doc){
    	Vector<Node> vecNode=new Vector<Node>();
    	List<TeamInfo> returnList = null;
		int nRet=XmlParser.findChildNodes(doc, "TeamInfoList", vecNode);
		if ((nRet!=0)&&(vecNode.size() != 0))
		{
			Node node = vecNode.elementAt(0);
			vecNode.clear();
			nRet=XmlParser.findChildNodes(node, "TeamInfo", vecNode);
			if ((nRet!=0)&&(vecNode.size() != 0))
			{
				Iterator<Node> iter = vecNode.iterator();
				returnList = new ArrayList<TeamInfo>();
				while(iter.hasNext()){		
					TeamInfo teamInfo = parseTeamInfo(iter.next(),true);
					returnList.add(teamInfo);
				}
			}
		}
        return returnList;
    }
    
    /**
     * The type written here is what isGroupTeam later tests: "0" for a group, "1" for a
     * conference. Groups also read Extend, and conferences read the schedule, creator and record
     * fields.
     */
    private static TeamInfo parseTeamInfo(Node n,boolean isGroup){
		TeamInfo teamInfo = new TeamInfo();
		teamInfo.index = XmlParser.getChildValue(n, "Index");
		teamInfo.epid = XmlParser.getChildValue(n, "EPID");
		teamInfo.name = XmlParser.getChildValue(n, "Name");
		teamInfo.password = XmlParser.getChildValue(n, "Password");
		if(isGroup){
			teamInfo.type = BindingUser.STATUS_CODE_0;
			teamInfo.extend = XmlParser.getChildValue(n, "Extend");
		}else{
			teamInfo.type = BindingUser.STATUS_CODE_1;
			teamInfo.appointTime = XmlParser.getChildValue(n, "AppointTime");
			teamInfo.beginTime = XmlParser.getChildValue(n, "BeginTime");
			teamInfo.maxDuration = XmlParser.getChildValue(n, "MaxDuration");
			teamInfo.creator = XmlParser.getChildValue(n, "Creator");
			teamInfo.record = XmlParser.getChildValue(n, "Record");
		}
		return teamInfo;
    }
    
	/**
	 * On a non-zero error code the callback gets a null list. On success the list may still be
	 * null when the reply holds no matching nodes. The same teamInfo object passed in is handed
	 * back.
	 */
	public static void queryTeamMembers(final TeamInfo teamInfo,final TeamCallback callback){
		final Callbacks.NodeEventCallback mrCallback = new Callbacks.NodeEventCallback() {
			@Override
			public void onNodeEvent(int errorCode, String ctlName, Node node) {
				if (errorCode != 0)
				{
					callback.onTeamResult(errorCode,teamInfo, null);
					return;
				} 
				// Repeats the group test so the parser matches the command that was actually sent
				// for this teamInfo.
				if(TeamManager.isGroupTeam(teamInfo)){
					callback.onTeamResult(errorCode,teamInfo, parseTeamMembers(node));
				}else{
					callback.onTeamResult(errorCode,teamInfo, parseConferenceUsers(node));
				}
				
				
			}
		};
		
		// The team's index goes out as TeamIdx for groups and as ConferenceIndex for conferences.
		if(isGroupTeam(teamInfo)){
			sendCtlCommand(GlobalHelper.getClient(), CMD_QUERY_TEAM_MEMBER_LIST, mrCallback,
					"Param", "TeamIdx", teamInfo.index);
		}else{
			sendCtlCommand(GlobalHelper.getClient(), CMD_GET_CONFERENCE_USER_STATUS, mrCallback,
					"Param", "ConferenceIndex", teamInfo.index);
		}

	}
	
    /**
     * Returns null when there is no TeamMemberList. It returns an empty list when the list exists
     * but no member has Status "1", because only those members are kept. SessionID is stored in
     * cuid.
     */
    private static List<TeamMember> parseTeamMembers(Node doc) {
        List<TeamMember> returnList = null;
    	Vector<Node> vecNode=new Vector<Node>();
    	
		int nRet=XmlParser.findChildNodes(doc, "TeamMemberList", vecNode);
		if ((nRet!=0)&&(vecNode.size() != 0))
		{
			Node node = vecNode.elementAt(0);
			vecNode.clear();
			returnList = new ArrayList<TeamMember>();
			nRet=XmlParser.findChildNodes(node, "TeamMember", vecNode);
			if ((nRet!=0)&&(vecNode.size() != 0))
			{
				Iterator<Node> iter = vecNode.iterator();
				while(iter.hasNext()){
					Node n = iter.next();
					String state = XmlParser.getChildValue(n, "Status");
			
					// Members with any other status are silently dropped from the result.
					if (BindingUser.STATUS_CODE_1.equals(state) )
					{
						TeamMember member = new TeamMember();
						member.index = XmlParser.getChildValue(n, "Index");
						member.teamIdx = XmlParser.getChildValue(n, "TeamIdx");
						member.name =  XmlParser.getChildValue(n, "Name");
						member.alias =  XmlParser.getChildValue(n, "Alias");
						member.puid =  XmlParser.getChildValue(n, "PUID");
						member.cuid = XmlParser.getChildValue(n, "SessionID");
						member.status = state; 
						returnList.add(member);
						Log.v("EMUtils", "EMUtils getGroupMembers:"+member);
					}
				}
			}
		}
        return returnList;
    }

	/**
	 * Unlike parseTeamMembers, this keeps every User whatever its status. It returns null when the
	 * ConferenceUserStatus node or its User children are missing, never an empty list.
	 */
	private static List<TeamMember> parseConferenceUsers(Node doc){
		List<TeamMember> returnList = null;
		Node conferenceUserStatusNode= XmlParser.findChildNode(doc, "ConferenceUserStatus");
		if(conferenceUserStatusNode != null){
	    	Vector<Node> vecNode=new Vector<Node>();
			int nRet=XmlParser.findChildNodes(conferenceUserStatusNode, "User", vecNode);
			if ((nRet!=0)&&(vecNode.size() != 0))
			{
				returnList = new ArrayList<TeamMember>();
				Iterator<Node> iter = vecNode.iterator();
				while(iter.hasNext()){
					Node n = iter.next();

					TeamMember member = new TeamMember();
					member.name =  XmlParser.getChildValue(n, "Name");
					member.puid =  XmlParser.getChildValue(n, "PUID");
					member.cuid = XmlParser.getChildValue(n, "SessionID");
					member.status = XmlParser.getChildValue(n, "Status");
					returnList.add(member);
				}
			}
		}
		return returnList;
	}
    
	/**
	 * A null teamInfo counts as a conference. A non-null teamInfo must have type set, as
	 * parseTeamInfo does, or the equals call throws.
	 */
	private static boolean isGroupTeam(TeamInfo teamInfo){
		if(teamInfo == null){
			return false;
		}
		return teamInfo.type.equals(BindingUser.STATUS_CODE_0);
	}

	/**
	 * Type and Level are copied from the XML rather than set from a fixed code. The built TeamInfo
	 * reaches the caller only through the callback, so a null callback discards it.
	 */
	public static void parseConferenceInfo(Context context,Node node,Callbacks.TeamNodeCallback callback){
	
		String conferenceIndex = XmlParser.getChildValue(node, "ConferenceIndex");
		TeamInfo teamInfo = new TeamInfo();
		teamInfo.index = conferenceIndex;
		teamInfo.name = XmlParser.getChildValue(node, "Name");
		teamInfo.password = XmlParser.getChildValue(node, "Password");
		teamInfo.level = XmlParser.getChildValue(node, "Level");
		teamInfo.type = XmlParser.getChildValue(node, "Type");

		if(callback != null){
			callback.onTeamNode(node,teamInfo);
		}

	}
	
	/**
	 * Synchronized on the class, so requests are built one at a time. The reply arrives later
	 * through the callback, after this method has returned. A null client or ctlID returns without
	 * sending anything, and the callback is never called.
	 */
	public static synchronized void sendCtlCommand(NetClient client, String ctlID,final Callbacks.NodeEventCallback mrParamCallback, String ... aryParams)
    {
    	if (client == null|| ctlID == null)
    		return;	
    	try {
    		XmlParser xmlParser=new XmlParser();
    		xmlParser.setEncoding("utf-8");
    		String sprio = client.getPrio();
    		// A non-numeric priority throws NumberFormatException, which the catch below swallows,
    		// so nothing is sent and no callback fires.
    		int prio = Integer.parseInt(sprio);
    		Node node=NetClient.buildDstRes(xmlParser, "", prio, client.getEpid(), "CTL", ctlID, "SELF", 0);
    		if (aryParams != null)
    		{
    			// Callers here pass a container name followed by name/value pairs, for example
    			// "Param", "PUID", puid, "Alias", alias.
    			xmlParser.addParams(node, aryParams);
    		}
    		
    		NetClient.ResponseCallback mrCallback = new NetClient.ResponseCallback() {
    		
				@Override
				public void onResponse(int nError, Node node) {
	        		if(mrParamCallback != null)
	        		{
	        			if (nError != 0)
	        			{
	        				// On a transport error the callback gets the error code and a null
	        				// node.
	        				mrParamCallback.onNodeEvent(nError, ctlID, null);
	        			} else {
	        				// The one-element array lets checkResponse hand back a different node
	        				// along with its own error code, and both are passed on.
	        				Node[] reNode = new Node[1];
	        				reNode[0] = node;
	        				nError = NetClient.checkResponse(reNode, ctlID);
	        				mrParamCallback.onNodeEvent(nError, ctlID, reNode[0]);
	        			}
	        		}
					
				}
				
			};
     		
    		client.sendAsync(xmlParser, Constant.CommandExtender, null, mrCallback);

    	}
    	catch (Exception e)
    	{
    		// Failures are only printed, and the caller gets no error code.
    		e.printStackTrace();
    	}
    }

	/**
	 * A null puid or alias returns before anything is sent. A null client is handled by
	 * sendCtlCommand, which exits silently. Calling the synchronized sendCtlCommand re-enters the
	 * same class lock, so this does not block.
	 */
	public static synchronized void setUserAlias(NetClient client, String puid,String alias, final Callbacks.NodeEventCallback mrParamCallback) 
    {
    	
		if (puid == null || alias == null)
			return;	
    	try {
    		sendCtlCommand(client, "CTL_Extender_SetAlias", mrParamCallback, "Param",
				    "PUID", puid, "Alias", alias);
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
	
	
}
