package com.selravia.sdk.team;

/**
 * 群组成员
 */
public class TeamMember {
	/**
	 * Every field is a public String and stays null until a caller sets it.
	 */
	public String index;
	public String teamIdx;
	public String name;
	public String alias;
	public String puid;
	public String cuid;
	public String status;
}
