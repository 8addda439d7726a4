/*
 * Stand-in for com.melraro.client.DomainNode of the video SDK's client library (not in the tree):
 * a domain of the platform. Its queries read the devices seeded in MCHelper's stand-in state.
 */
package com.melraro.client;

import com.melraro.channel.MC;

import java.util.ArrayList;

public class DomainNode extends TSNode {

    public DomainNode() {
    }

    /**
     * Lists the platform's devices from offset on, at most count[0] and out.length of them, adds
     * them as children and writes how many came back into count[0].
     */
    public int queryPUIDSets(MC mc, int offset, int[] count, PeerUnit[] out) {
        int result = MCHelper.check(mc, "queryPUIDSets " + offset + " " + count[0]);
        if (result != 0) {
            return result;
        }
        ArrayList<MCHelper.Device> devices = MCHelper.devices();
        int n = 0;
        for (int i = offset; i < devices.size() && n < count[0] && n < out.length; i++) {
            PeerUnit pu = MCHelper.newPeerUnit(devices.get(i));
            out[n++] = pu;
            mChildren.add(pu);
        }
        count[0] = n;
        return 0;
    }

    /**
     * Fills the resources (cameras) of the child devices from offset on, at most count[0] of them;
     * count[0] is set to how many were filled.
     */
    public int queryPUIDRes(MC mc, int offset, int[] count) {
        int result = MCHelper.check(mc, "queryPUIDRes " + offset + " " + count[0]);
        if (result != 0) {
            return result;
        }
        ArrayList<PeerUnit> units = new ArrayList<PeerUnit>();
        for (TSNode n : mChildren) {
            if (n instanceof PeerUnit) {
                units.add((PeerUnit) n);
            }
        }
        int n = 0;
        for (int i = offset; i < units.size() && n < count[0]; i++, n++) {
            MCHelper.Device d = MCHelper.device(units.get(i).mPuid);
            if (d != null) {
                MCHelper.fillRes(units.get(i), d);
            }
        }
        count[0] = n;
        return 0;
    }
}
