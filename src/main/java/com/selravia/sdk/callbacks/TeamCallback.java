/*
 * Delivers a result code together with a team and its member list.
 */
package com.selravia.sdk.callbacks;

import com.selravia.sdk.team.TeamInfo;
import com.selravia.sdk.team.TeamMember;

import java.util.List;

public interface TeamCallback {
	public void onTeamResult(int code,TeamInfo info,List<TeamMember> listMember);
}
