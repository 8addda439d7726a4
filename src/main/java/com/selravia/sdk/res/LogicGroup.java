/*
 * Represents a logic group, a grouping of input videos and nested groups that is fetched lazily
 * through NetClient. Four state bytes record what has been loaded: nodeState and inputVideoState
 * cover the direct-children fetch in getChildren, while logicGroupState and allInputVideoState
 * cover whole-subtree fetches and are pushed down to descendant groups by propagateState. Fetched
 * input videos are swapped for the instances already in the DomainNode tree with the same id;
 * videos not found there are resolved by querying their peer units. isLeaf triggers getChildren,
 * and cleanChildren resets every state so the next access queries the network again. findById
 * parses ids of the form LOGICGROUP(index_node_index) for group nodes and LOGICGROUP(index)
 * otherwise.
 */
package com.selravia.sdk.res;

import com.selravia.sdk.net.NetClient;
import com.selravia.sdk.net.utils.Constant;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogicGroup extends ClientNode {
    private static final long serialVersionUID = -4434896528648135121L;
    /**
     * Every fetch asks for everything, from offset 0 with no count limit.
     */
    private static final int START_INDEX = 0, MAX_COUNT = Integer.MAX_VALUE;
    /**
     * id() parses index with Integer.parseInt, so it must hold a decimal integer before id() or
     * findById is used.
     */
    public String index, lastRefreshTime, refreshInterval;
    
    /**
     * nodeState and inputVideoState guard the direct fetch in getChildren. logicGroupState and
     * allInputVideoState guard the subtree fetches, and marking them also sets the matching direct
     * state.
     */
    private byte nodeState = STT_BEFORE_REQUESTED;
    private byte inputVideoState = STT_BEFORE_REQUESTED;
    private byte logicGroupState = STT_BEFORE_REQUESTED;
    private byte allInputVideoState = STT_BEFORE_REQUESTED;
    
    public LogicGroup(){
        resType="LOGICGROUP";
        node_index = "0";
        // New instances are group nodes, the branch of getChildren that fetches input videos as
        // well as groups.
        logicGroupNode = true;
    }
    
    public String node_index;
    private boolean logicGroupNode;
    
    public boolean isLogicGroupNode() {
        return logicGroupNode;
    }

    public void setNode(boolean node) {
        logicGroupNode = node;
    }
    
    /**
     * Resetting the states together with the children makes the next getChildren or isLeaf call
     * query the network again.
     */
    @Override
    public void cleanChildren(){
        nodeState = STT_BEFORE_REQUESTED;
        inputVideoState = STT_BEFORE_REQUESTED;
        logicGroupState = STT_BEFORE_REQUESTED;
        allInputVideoState = STT_BEFORE_REQUESTED;
        children.clear();
    }
    
    @Override
    public void addChild(ClientNode node){
        if(node != null)
            addChildAt(children.size(), node);
    }
    
    /**
     * Returns eUN_SUPPORT_OPERATION without querying when the client or list is null or the client
     * is not in platform mode.
     */
    public static int queryLogicGroups(NetClient mNetInstance,List<ClientNode> nodes){
        int result = Constant.eUN_SUPPORT_OPERATION;
        if(mNetInstance!=null && nodes !=null){
            if(mNetInstance.isPlatformMode()){
                result = mNetInstance.queryLogicGroups(nodes);
            }
        }
        return result;
    }
    
    /**
     * A null node is ignored. Child groups get parentNode set to this group and input videos get
     * their logic group parent set; other node types are inserted without a back link.
     */
    public void addChildAt(int index,ClientNode node){
        if(node != null){
            children.add(index, node);
            if(node instanceof LogicGroup){
                ((LogicGroup) node).parentNode=this;
            }else if(node instanceof InputVideo){
                ((InputVideo) node).setLogicGroupParent(this);
            }
        }
        
    }
    
    @Override
    public int setChild(ClientNode node){
        int index = -1;
        if(node != null){
            // The video's back link is set only when the superclass accepted the node, which it
            // signals with an index other than -1.
            index = super.setChild(node);
            
            if(index != -1 && node instanceof InputVideo) 
                ((InputVideo)node).setLogicGroupParent(this);
        }
        return index;
    }

    /**
     * network: child logic group nodes of the whole subtree
     * @return rst
     */
    public int getAllLogicGroupNode(NetClient instance){
        int rst = 0;

        if (logicGroupState != STT_FETCHED) {
            rst = instance.queryLogicGroupNodes(this, START_INDEX, MAX_COUNT,
                    true);
            if (rst == 0) {
                markLogicGroupState(STT_FETCHED);
            }
        }

        return rst;
    }

    /**
     * network: will replace input video
     * 
     * @return rst
     */
    public int getAllInputVideo(DomainNode root, NetClient instance){
        int rst = 0;

        if (allInputVideoState != STT_FETCHED) {
            rst = instance.queryLogicGroupResourcesOf(instance, this, START_INDEX,MAX_COUNT, true);
            if (rst == 0) {
                replaceInputVideo(root, this);
                markInputVideoState(STT_FETCHED);
            }
        }
        return rst;
    }

    /**
     * replace iv which is from network
     * 
     * @param root
     * @param lg
     */
    public static void replaceInputVideo(DomainNode root, LogicGroup lg) {
        if (lg == null)
            return;

        InputVideo localIv = null;
        InputVideo netIv = null;

        for (int i = lg.children.size() - 1; i > -1; --i) {
            ClientNode childNode = lg.children.get(i);
            if (childNode instanceof InputVideo) {

                netIv = (InputVideo) lg.children.get(i);
                localIv = (InputVideo) root.findById(netIv.id());

                if (null == localIv) {
                    lg.children.remove(i);
                } else {
                    lg.children.set(i, localIv);
                }


            } else if (childNode instanceof LogicGroup) {
                replaceInputVideo(root, (LogicGroup)childNode);
            }
        }
    }

    private void markInputVideoState(byte state) {
        propagateState(false, state);
    }

    private void markLogicGroupState(byte state) {
        propagateState(true, state);
    }
    
    /**
     * isNode selects which pair of states is set. The recursion passes only through LogicGroup
     * children, reaching every group already loaded below this one.
     */
    private void propagateState(boolean isNode, byte state) {
        if (isNode) {
            logicGroupState = state;
            nodeState = state;
        } else {
            allInputVideoState = state;
            inputVideoState = state;
        }

        Iterator<ClientNode> it = children().iterator();
        ClientNode curNode = null;
        while (it.hasNext()) {
            curNode = it.next();
            if (curNode instanceof LogicGroup) {
                ((LogicGroup) curNode).propagateState(isNode, state);
            }
        }
    }
    
    /**
     * fetch child logic groups and input videos, replacing input videos
     * with the local ones
     * 
     * @return rst
     */
    public int getChildren(DomainNode root, NetClient instance){
        
        // When both direct states are already fetched, 0 is returned without any network call.
        // Non-group nodes only fetch child groups; for them the early return needs inputVideoState
        // to have been set by a subtree fetch.
        int rst = 0;
        
        // complete fetch, do not need again
        if(STT_FETCHED== nodeState && STT_FETCHED == inputVideoState)
            return rst;
        
        if(!isLogicGroupNode()){
            
            if (nodeState != STT_FETCHED) {
                

                rst = instance.queryLogicGroupNodes(this, START_INDEX, MAX_COUNT, false);
                // when get error, do not set state 
                if (rst == 0) {
                    nodeState= STT_FETCHED;
                }
            }
            
        } else {
            //----------------------------------------------
            // get logic groups
            //----------------------------------------------
            if (nodeState != STT_FETCHED) {
                rst = instance.queryLogicGroupNodes(this, START_INDEX, MAX_COUNT, false);

                // when get error, do not set state
                if (rst == 0) {
                    nodeState = STT_FETCHED;
                }
            }

            //----------------------------------------------
            // get input videos
            //----------------------------------------------
            if (rst == 0 && inputVideoState != STT_FETCHED) {

                rst = instance.queryLogicGroupResources(this, START_INDEX,
                        MAX_COUNT);
                // when get error, do not set state
                if (rst == 0) {

                    ArrayList<Serializable> puidTree = new ArrayList<Serializable>();
                    PeerUnit offlineNode = null;
                    int actualIdx = 0;
                    String puid = "";
                    ClientNode node = null;
                    InputVideo localInputVideo = null;
                    InputVideo newInputVideo = null;
                    // First pass: each fetched video is replaced by the local instance with the
                    // same id. The puids of videos with no local match are collected once each.
                    for (int i = 0; i < children.size(); i++) {

                        node = children.get(i);
                        if (node instanceof InputVideo) {

                            newInputVideo = (InputVideo) node;

                            // 1.fetch local inputvideo
                            localInputVideo = (InputVideo) root.findById(newInputVideo.id());
                            if (null == localInputVideo) {
                                // 2.offline node
                                if (!puidTree.contains(newInputVideo.puid())) {
                                    puidTree.add(newInputVideo.puid());

                                }
                            } else {
                                localInputVideo.setLogicGroupParent(this);
                                children.set(i, localInputVideo);
                            }
                        }
                    }

                    // find out need to queryPuidRes && need to add as peerunit

                    if (!puidTree.isEmpty()) {
                        // After the query, the list is read as holding either String puids or
                        // PeerUnit objects. A String entry removes every child video with that
                        // puid and is dropped from the list. A PeerUnit entry takes the basic
                        // fields of an existing unit with the same id and replaces it in that
                        // unit's domain.
                        rst = instance.queryPuidRes(puidTree);

                        if (rst == 0) {
                            Iterator<Serializable> itPuid = puidTree.iterator();

                            while (itPuid.hasNext()) {
                                Serializable puidNode = itPuid.next();
                                if (puidNode instanceof String) {
                                    itPuid.remove();
                                    puid = (String) puidNode;
                                    Iterator<ClientNode> itChild = children
                                            .iterator();
                                    while (itChild.hasNext()) {
                                        node = itChild.next();
                                        if (node instanceof InputVideo) {
                                            newInputVideo = (InputVideo) node;
                                            if (puid.equals(newInputVideo
                                                    .puid())) {
                                                itChild.remove();
                                            }
                                        }

                                    }
                                } else if (puidNode instanceof PeerUnit) {
                                    offlineNode = (PeerUnit) puidNode;
                                    PeerUnit existedUnit = (PeerUnit) root.findById(offlineNode.id());

                                    // replace the existing unit in its domain
                                    if (existedUnit != null) {
                                        offlineNode.copyBasic(existedUnit);

                                        // The existing unit's parent is cast to DomainNode, so the
                                        // unit must sit directly under a domain.
                                        DomainNode prevParent = (DomainNode) existedUnit.parent();
                                        prevParent.setChild(offlineNode);

                                    }
                                }
                            }

                            // fetch inputvideo resources
                            for (actualIdx = children.size() - 1; actualIdx > -1; --actualIdx) {
                                ClientNode child = children.get(actualIdx);
                                if (child instanceof InputVideo) {

                                    itPuid = puidTree.iterator();
                                    while (itPuid.hasNext()) {
                                        offlineNode = (PeerUnit) itPuid.next();

                                        // find relative puidRes
                                        newInputVideo = (InputVideo) child;
                                        if (newInputVideo.puid().equals(
                                                offlineNode.puid())) {

                                            rst = instance
                                                    .queryResourceDescs(offlineNode);
                                            InputVideo replaced = (InputVideo) offlineNode.findById(newInputVideo
                                                    .id());
                                            if (null == replaced) {
                                                children.remove(actualIdx);
                                            } else {
                                                children.set(actualIdx,
                                                        replaced);
                                                replaced.setLogicGroupParent(this);
                                                break;
                                            }

                                        }
                                    }
                                }
                            }

                        }
                    }
                }

                // inputVideoState is marked only when the whole chain returned 0, so any failure
                // causes a full retry on the next call.
                if (rst == 0) {
                    inputVideoState = STT_FETCHED;
                }
            } 
        }
        return rst;
    }
    
    /**
     * For example, generateId(true, 3, 1) returns "LOGICGROUP(3_1)" and generateId(false, 3, 1)
     * returns "LOGICGROUP(3)".
     */
    public static String generateId(boolean logicGroupNode,int index,int idx){
        // LOGICGROUP(index_idx) for a node, LOGICGROUP(index) otherwise
        String part="";
        if(logicGroupNode){
            part = index + "_" + idx;
        }else{
            part = index+ "";
        }
        
        return String.format("%s(%s)", "LOGICGROUP",part);
    }
    
    @Override
    public String id() {
        return generateId(logicGroupNode, Integer.parseInt(index), Integer.parseInt(node_index));
    }
    
    @Override
    public ClientNode findById(String tag){
        // The text before '(' selects the search. A tag without '(' gives -1 here and makes
        // substring throw. "IV" tags are searched only on group nodes, and any other prefix
        // returns null.
        int i = tag.indexOf('(');
        String resType = tag.substring(0,i);
        ClientNode  node = null;
        if(resType.equals("LOGICGROUP")){
            
            node = findLogicGroupById(tag);
            
        }else if(resType.equals("IV") && logicGroupNode){
            
            node = findInputVideo(tag);
        }
        
        return node;
    }
    
    /**
     * Takes the first "digits_digits" run and requires its leading digits to equal this.index;
     * otherwise, or when there is no such run, it returns null. Direct group children are compared
     * first by full id, then each child is searched recursively. For example, "LOGICGROUP(7_2)" on
     * a group with index "7" matches a child whose id() is "LOGICGROUP(7_2)".
     */
    private LogicGroup findLogicGroupById(String tag){
        ClientNode theNode = null;

        if (tag != null) {
            String logicGroupId = "";
            String d_d = "";
            Pattern p = Pattern.compile("\\d+_\\d+");
            Matcher m = p.matcher(tag);
            if (!m.find()){
                return null;
            }
            d_d = m.group();

            m = Pattern.compile("\\d+").matcher(d_d);
            if (m.lookingAt()) {
                logicGroupId = m.group();
                if (logicGroupId.equals(this.index)) {

                    List<ClientNode> subNodes = getChildren("LOGICGROUP");

                    LogicGroup node = null;
                    Iterator<ClientNode> it = subNodes.iterator();
                    String nodeID = "";
                    while (it.hasNext()) {
                        node = (LogicGroup) it.next();
                        nodeID = node.id();
                        if (tag.equals(nodeID)) {
                            theNode = node;
                            break;
                        }
                    }
                    if (null == theNode) {
                        it = subNodes.iterator();
                        while (it.hasNext()) {
                            node = (LogicGroup) it.next();
                            theNode = node.findLogicGroupById(tag);
                            if (null != theNode) {
                                break;
                            }
                        }
                    }
                    
                }
            }
        }

        return (LogicGroup) theNode;
    }

    /**
     * Group nodes compare only their direct IV children. Other nodes search their child groups
     * recursively and return the first match.
     */
    public InputVideo findInputVideo(String tag) {
        ClientNode theNode = null;
        if (tag != null) {
            
            if (this.logicGroupNode) {
                
                List<ClientNode> subNodes = getChildren("IV");
                
                ClientNode node = null;
                Iterator<ClientNode> it = subNodes.iterator();
                String nodeID = "";
                
                while (it.hasNext()) {
                    node = it.next();
                    nodeID = node.id();
                    if (tag.equals(nodeID)) {
                        theNode = node;
                        break;
                    }
                }
                
            }else{
                
                List<ClientNode> subNodes = getChildren("LOGICGROUP");
                LogicGroup node = null;
                Iterator<ClientNode> it = subNodes.iterator();

                while (it.hasNext()) {
                    node = (LogicGroup) it.next();
                    theNode = node.findInputVideo(tag);
                    if (null != theNode) {
                        break;
                    }
                }
                
            }
        }
        return (InputVideo) theNode;
    }
    
    @Override
    public boolean isLeaf(DomainNode root, NetClient instance) {
        
        boolean leaf;
        
        // complete fetch, do not need again
        if(STT_FETCHED== nodeState && STT_FETCHED == inputVideoState){
            leaf = super.isLeaf(root, instance);
        }
        else {
            getChildren(root, instance);
            leaf = super.isLeaf(root, instance);
        }
        
        return leaf;
    }
}
