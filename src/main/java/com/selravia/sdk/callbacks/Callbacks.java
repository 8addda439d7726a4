/*
 * Groups three listener interfaces that hand back an XML DOM node with a team, an event with its
 * name, or a key-value pair.
 */
package com.selravia.sdk.callbacks;

import com.selravia.sdk.team.TeamInfo;

import org.w3c.dom.Node;

public class Callbacks {
	public interface TeamNodeCallback{
		public void onTeamNode(Node node,TeamInfo team);
	}
	
	public interface NodeEventCallback{
		public void onNodeEvent(int eventType,String nodeName,Node node);
	}
	
	public interface KeyValueCallback{
		public void onKeyValue(int eventType,String key,String value);
	}
}
