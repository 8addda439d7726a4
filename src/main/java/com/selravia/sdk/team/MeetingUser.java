/*
 * Holds a conference participant's name, puid, status and voice flag as strings. Its label is the
 * name, a full-width colon and one of two fixed texts, chosen by whether status is "1". Equality
 * is by name only, and two null names are equal.
 */
package com.selravia.sdk.team;

public class MeetingUser{

    String name;
    String puid;
    String status;
    String enableVoice;
    
    
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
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
	
	



	public String getEnableVoice() {
		return enableVoice;
	}

	public void setEnableVoice(String enableVoice) {
		this.enableVoice = enableVoice;
	}

	@Override
	public String toString() {
		return  (this.name +"：" + ("1".equals(status) ? "已经加入会议" : "准备参加会议"));
	}
	
	@Override
	public boolean equals(Object o) {

		boolean result = false;
		
		if(o != null){
			MeetingUser c = (MeetingUser)o;
			if(this.name==null){
				if(c.name==null){
					result = true;
				}
			}else{
				result = this.name.equals(c.name);
			}
		}
		return result;
	}

	
	
	
}
