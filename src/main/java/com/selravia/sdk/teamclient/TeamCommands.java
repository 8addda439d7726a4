package com.selravia.sdk.teamclient;

/**
 * @Description 团队命令
 */
public class TeamCommands extends com.selravia.sdk.team.TeamManager {

}
