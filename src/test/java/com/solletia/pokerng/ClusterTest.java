/*
 * Starts two clustered hosts from one settings object, so they share the in-memory database name
 * and the outbox, and checks that a change posted to one node reaches a push client on the other.
 * The shared HostTest.host field is switched between the nodes because the helpers read it, and it
 * is cleared at the end.
 */
package com.solletia.pokerng;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.upm.api.license.PluginLicenseManager;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.Licensing;

/** J32: two Data Center nodes on one database; a change on one node is pushed to a client of the other. */
class ClusterTest {

    @Test
    void aChangeOnOneNodeIsPushedOnTheOther() throws Exception {
        Properties settings = HostTest.settings();
        settings.setProperty("host.clustered", "true");
        Host nodeA = new Host(settings).start();
        // Port 0 lets each node bind its own free port even with shared settings.
        Host nodeB = new Host(settings).start();
        try {
            // Each node has its own licensing component, and both need a licence.
            for (Host node : new Host[]{nodeA, nodeB}) {
                ((Licensing) node.bean(PluginLicenseManager.class)).setLicense(HostTest.validLicense());
            }
            HostTest.host = nodeA;
            int id = HostTest.createSession("Across the cluster", "PUBLIC");
            HostTest.host = nodeB;
            // bob's channel is opened on node B, while alice's change below is posted to node A.
            LiveTest.Channel bob = new LiveTest.Channel("bob", id);
            HostTest.host = nodeA;
            assertEquals(201, HostTest.rest("alice", "POST", "/session/" + id + "/active", "{\"issueKey\":\"DEMO-1\"}").statusCode());
            // This polls node B until the broadcast of alice's change arrives.
            bob.received("\"authorUserName\":\"alice\"");
        } finally {
            HostTest.host = null;
            nodeB.stop();
            nodeA.stop();
        }
    }
}
