/*
 * Models a video input resource ("IV") in the resource tree, holding its picture size, encoding
 * profile and a non-serialized link to the logic group that holds it. next2 and prev2 step through
 * the tree with nextStep/prevStep until they reach an InputVideo that passes the enable and online
 * filters, and they stop with null at the end of the walk or at a given end node. next and prev
 * wrap around once by restarting from the root, or from the last leaf, and pass this video as the
 * end node, so a full lap with no match returns null instead of looping. The four-argument prev
 * instead scans the child lists of PeerUnit or LogicGroup parents and fetches a unit's resources
 * when its list is empty. Key frame requests go out asynchronously, and only in platform mode.
 */
package com.selravia.sdk.res;

import com.selravia.sdk.base.GlobalHelper;
import com.selravia.sdk.net.NetClient;
import com.selravia.sdk.net.utils.XmlParser;

import org.w3c.dom.Node;

public class InputVideo extends ClientRes {
    
    private int width;
    private int height;
    private static final long serialVersionUID = 1L;
    /**
     * Transient, so it is lost on serialization. LogicGroup sets it when it adds or sets this
     * video as a child. getStartNode dereferences it when sensitiveLogicGroup is true, so it must
     * be set for that mode.
     */
    private transient LogicGroup logicGroupParent;
    
    public static enum Resolution{
        VGA("VGA"),
        D1("D1"),
        CIF("CIF"),
        QVGA("QVGA"),
        D1_DEVIDE3("D1/3"),
        QCIF("QCIF"),

        HD_RES("HD"),
        REALTIME_RES("REALTIME"),
        MOBILE_RES("MOBILE3G")
        ;
       
        
        String label;
        private Resolution(String label){
            this.label = label;
        }
        /**
         * Linear scan by wire label, so "D1/3" gives D1_DEVIDE3. An unknown label returns null,
         * and so does a null argument, because equals(null) is false.
         */
        public static Resolution fromLabel(String l){
            for(Resolution r : Resolution.values()){
                if(r.label.equals(l)){
                    return r;
                }
            }
            return null;
        }
        
        @Override
        public String toString(){
            return label;
        }
           
    }
    
    public static enum Profile{
        baseline,high
    }
    
    public InputVideo(){
        resType = "IV";
    }
    
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
    
    /**
     * The caller supplies an array of length at least 2. Index 0 receives the width and index 1
     * the height.
     */
    public void getSize(int[] size) {
        size[0] = this.width;
        size[1] = this.height;
    }
    
    
    public LogicGroup getLogicGroupParent() {
        return logicGroupParent;
    }
    public void setLogicGroupParent(LogicGroup lg){
        this.logicGroupParent = lg;
    }
    
    public PTZ getPtz(){
        // A sibling node of type "PTZ" is looked up. A null result passes through the cast
        // unchanged.
        ClientNode ptzNode = getRelativeBrother("PTZ");
        
        return (PTZ) ptzNode;
    }
    
	/**
	 * Returns null if ivInstance is null, if stepping runs out of nodes, or if endNode is reached,
	 * so endNode itself is never returned. It also returns null when the thread is interrupted,
	 * but that is checked only once the loop has found a match.
	 */
	public static InputVideo next2(DomainNode root, NetClient instance,
			ClientNode ivInstance, ClientNode endNode, boolean enableOnly,
			boolean onlineOnly, boolean sensitiveLogicGroup) {
		if (null == ivInstance) {
			return null;
		}
		ClientNode nextNode;
		while (true) {
			nextNode = ivInstance.nextStep(root, instance, sensitiveLogicGroup);
			
			if (null == nextNode) {
				return null;
			}
			
			if (nextNode == endNode) {
				return null;
			}
			
			// The cursor advances even past skipped nodes, so each step continues from the last
			// node visited rather than retrying the same one.
			ivInstance = nextNode;
			
			if (nextNode instanceof InputVideo) {
				if ((!enableOnly || nextNode.enable()) && (!onlineOnly || nextNode.online())) {
					break;
				}
			}
		}
		
		return Thread.currentThread().isInterrupted() ? null : (InputVideo) nextNode;
	}
    
    /**
     * The first pass searches forward from this video to the end. If that finds nothing and the
     * thread is not interrupted, a second pass restarts at getStartNode and runs until it comes
     * back to this video. With sensitiveLogicGroup the restart moves to the logic group after the
     * start node, if there is one.
     */
    public InputVideo next(DomainNode root, NetClient instance, boolean enableOnly, boolean onlineOnly, boolean sensitiveLogicGroup){
		ClientNode next = next2(root, instance, this, null, enableOnly,
				onlineOnly, sensitiveLogicGroup);
		if (next == null && !Thread.currentThread().isInterrupted()) {
			
			ClientNode startNode = getStartNode(sensitiveLogicGroup);

			if (sensitiveLogicGroup) {
				ClientNode sibling = root.findNextLogicGroup(startNode);
				if(sibling!=null) startNode = sibling;
			}

			next = next2(root, instance, startNode, this, enableOnly,
					onlineOnly, sensitiveLogicGroup);
		}
		return (InputVideo) next;
    }

    
	public static InputVideo prev2(DomainNode root, NetClient instance,
			ClientNode ivNode, ClientNode endNode, boolean enableOnly,
			boolean onlineOnly, boolean sensitiveLogicGroup) {
		if (ivNode == null) {
			return null;
		}
		ClientNode prevNode;
		while (true) {
			prevNode = ivNode.prevStep(root, instance, sensitiveLogicGroup);

			if (null == prevNode) {
				return null;
			}

			if (prevNode == endNode) {
				return null;
			}

			ivNode = prevNode;

			if (prevNode instanceof InputVideo) {
				if ((!enableOnly || prevNode.enable()) && (!onlineOnly || prevNode.online())) {
					break;
				}
			}
		}

		return Thread.currentThread().isInterrupted() ? null : (InputVideo) prevNode;
	}
    
    /**
     * Mirrors next. When the backward pass finds nothing, the search restarts at the last leaf of
     * the whole tree, or of the last logic group when sensitiveLogicGroup is set. That leaf is
     * returned directly if it is an InputVideo passing both filters; otherwise prev2 walks
     * backward from it until it reaches this video.
     */
    public InputVideo prev(DomainNode root, NetClient instance, boolean enableOnly, boolean onlineOnly, boolean sensitiveLogicGroup){
        
        ClientNode prev = prev2(root, instance, this, null, enableOnly,
				onlineOnly, sensitiveLogicGroup);
        
        if(prev == null && !Thread.currentThread().isInterrupted()){
        	
        	if(sensitiveLogicGroup){
        		prev = root.getLastLogicGroup();
        		prev = prev.findLastLeaf(root, instance);
        	}
        	else{
        		prev = root.findLastLeaf(root, instance);
        	}
        	boolean valid = prev instanceof InputVideo;
        	if(valid && enableOnly && !prev.enable()) valid = false;
        	if(valid && onlineOnly && !prev.online()) valid = false;
        	if(!valid)
        		prev = prev2(root, instance, prev, this, enableOnly, onlineOnly, sensitiveLogicGroup);
        }
        return (InputVideo)prev;   
    }
    
    /**
     * The start is the root of this video, or of its logic group parent in group-sensitive mode.
     */
    private ClientNode getStartNode(boolean sensitiveLogicGroup){
    	ClientNode start = this;
    	if(sensitiveLogicGroup){
    		start = this.getLogicGroupParent();
    	}
    	return start.getRoot();
    }
    
	/**
	 * hvNode[0] is both input and output. It holds the parent to search, and it is overwritten
	 * with the earlier parent in which a match is found. Returns null if the parent is not a
	 * PeerUnit or LogicGroup, or if this video is not among its children.
	 */
	public InputVideo prev(NetClient instance, DomainNode root,
			ClientNode[] hvNode, boolean enableOnly, boolean onlineOnly) {
		
		ClientNode parent = hvNode[0];
		
		if (parent instanceof PeerUnit || parent instanceof LogicGroup) {
			
			int index = -1;
			
			index = parent.children.indexOf(this);
			if (index != -1) {

				// siblings before this one
				while ((--index) != -1) {

					ClientNode child = parent.children.get(index);

					if (child instanceof InputVideo) {
						InputVideo candidate = (InputVideo) child;
						if ((!onlineOnly || candidate.online()) && (!enableOnly || candidate.enable())) {
							return candidate;
						}
					}

				}

				// After the earlier siblings, the walk moves to previous nodes via
				// ClientNode.prev. It only considers nodes whose resType matches the parent's, and
				// scans each one's children from last to first.
				ClientNode tmpNode = parent;
				while (null != tmpNode) {
					tmpNode = ClientNode.prev(root, tmpNode, null);
					
					// to get last
					if (tmpNode != null && tmpNode.resType == parent.resType) {

						index = tmpNode.children.size();

						// not fetched
						if (index == 0 && tmpNode instanceof PeerUnit){
							// A PeerUnit with no children is treated as not yet fetched and is
							// loaded. Any nonzero result ends the whole search with null.
							int ret = ((PeerUnit)tmpNode).getPeerUnitRes(instance);
							if(ret != 0){
								// can not send dss/cds request
								return null;
							}
							
							index = tmpNode.children.size();
							
						}
							

						while (--index != -1) {
							ClientNode child = tmpNode.children.get(index);
							if (child instanceof InputVideo) {
								InputVideo candidate = (InputVideo) child;
								if ((!onlineOnly || candidate.online()) && (!enableOnly || candidate.enable())) {
									hvNode[0] = tmpNode;
									return candidate;
								}
							}
						}

					}
				}

			} // endif
		}// endif
			
		return null;

	}
    
    /**
     * Uses the global client and supplies no response callback, so the outcome is not reported to
     * the caller.
     */
    public void requestKeyFrmNoblock(String streamId){
        startKeyFrame(streamId,GlobalHelper.getClient());
    }
    
    private void startKeyFrame(String streamId,NetClient mNetInstance){
        XmlParser parser = new XmlParser();
        parser.setEncoding("utf-8");
        
        // Outside platform mode no request is built or sent.
        if(mNetInstance.isPlatformMode()){
            Node resNode = NetClient.buildResNode(mNetInstance, parser, "CTL_IV_StartKeyFrame", this);
            parser.setParam(resNode, "Param", "StreamType", streamId);

            mNetInstance.sendAsync(parser, (byte) -105, this.puid(), (NetClient.ResponseCallback) null);
        }
    }

	@Override
	public String puid() {
    	
    	String puid = "";
    	
    	if(parentNode instanceof PeerUnit){
    		PeerUnit parent = (PeerUnit)parentNode;
    		puid = parent.puid();
    	}
    	else{
    		puid = this.mPuid;
    	}
    	
    	return puid;
	}
	
	/**
	 * New videos start with the baseline profile.
	 */
	private Profile profile = Profile.baseline;
	
	public Profile getProfile() {
		return profile;
	}
	public void setProfile(Profile profile) {
		this.profile = profile;
	}
}
