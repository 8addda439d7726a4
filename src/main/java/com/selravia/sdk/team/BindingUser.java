/*
 * Models one user bound to a team or conference: name, puid, a string status code, session and
 * time strings, and group and conference indices that default to -1. Users sort with those in a
 * meeting first and then by display name. Equality depends only on userName, and a bare String
 * equal to userName also counts as equal. A user is in a meeting only when its status is "1" and
 * its puid is non-empty.
 */
package com.selravia.sdk.team;

public class BindingUser implements Comparable{
	
	
	/**
	 * Status codes are kept and compared as strings; TeamManager also reuses "0" and "1" as the
	 * type of a group team and of a conference.
	 */
	public static final String STATUS_CODE_0 = "0";
	public static final String STATUS_CODE_1 = "1";
	public static final String STATUS_CODE_2 = "2";
	public static final String STATUS_CODE_3 = "3";
	public static final String STATUS_CODE_4 = "4";
	
    String userName;
    String puid;
    String status;
    String teamType="0";
    String sessionId;
    String onlineTime;
    String offlineTime;
    
    /**
     * -1 marks an index that has not been set through setGroupIndex or setConferenceIndex.
     */
    int groupIndex = -1;
    int conferenceIndex = -1;
    
	
    

	@Override
	public int compareTo(Object arg0) {
		// Casts the argument and uses the in-meeting-first, then-by-name ordering.
		return compareOnlineThenName((BindingUser)arg0);
	}
	
	
	
	public BindingUser(){
		
	}
	
	public BindingUser(String userName,String puid){
		this.userName = userName;
		this.puid = puid;
	}
	
	public BindingUser(String userName,String puid,String status){
		this.userName = userName;
		this.puid = puid;
		this.status = status;
	}
	
	
	
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPuid() {
		return puid;
	}

	public void setPuid(String puid) {
		this.puid = puid;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTeamType() {
		return teamType;
	}

	public void setTeamType(String type) {
		this.teamType = type;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}



	public String getOnlineTime() {
		return onlineTime;
	}



	public void setOnlineTime(String onlineTime) {
		this.onlineTime = onlineTime;
	}



	public String getOfflineTime() {
		return offlineTime;
	}



	public void setOfflineTime(String offlineTime) {
		this.offlineTime = offlineTime;
	}

	
	public int getGroupIndex() {
		return groupIndex;
	}



	public void setGroupIndex(int currGroupIndex) {
		this.groupIndex = currGroupIndex;
	}



	public int getConferenceIndex() {
		return conferenceIndex;
	}



	public void setConferenceIndex(int currConferenceIndex) {
		this.conferenceIndex = currConferenceIndex;
	}


	public boolean isInMeeting(){
		return STATUS_CODE_1.equals(this.status) && this.puid != null && !this.puid.isEmpty();
	}
	
	@Override
	public String toString() {
		
		// A null name shows as an empty string, so the name comparison in compareOnlineThenName
		// never sees null.
		return (userName==null)?"":userName;
	}
	
	@Override
	public boolean equals(Object o) {

		
		boolean result = false;
		
		if(o != null){
			
			// A String argument is matched against userName, so user.equals("alice") is true for a
			// user named alice.
			if(o instanceof String){
				result = o.equals(this.userName);
			}else if(o instanceof BindingUser){
				
				BindingUser c = (BindingUser)o;
				
				// Two users whose names are both null are equal.
				if(this.userName==null){
					if(c.userName==null){
						result = true;
					}
				}else{
					result = this.userName.equals(c.userName);
				}
				
			}

		}

		
		return result;
	}
	
	public int compareOnlineThenName(BindingUser another) {
		// If only one of the two is in a meeting, it sorts first: A in a meeting and B not gives
		// -1. Otherwise the display names decide, and a null name becomes "", which sorts before
		// any non-empty name.
		return (this.isInMeeting() != another.isInMeeting()) ? (this.isInMeeting() ? -1: 1) : this.toString().compareTo(another.toString());
	}


	
	public boolean matchesPuid(String anotherPuid){
		// A null, empty or literal "null" puid never matches anything, even a null argument, so an
		// unset puid cannot pair two users.
		return this.puid!= null && !this.puid.isEmpty() && !this.puid.equals("null") ? this.puid.equals(anotherPuid):false;
	}
}
