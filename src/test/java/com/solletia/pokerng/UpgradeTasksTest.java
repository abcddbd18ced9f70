/*
 * Starts the host twice on one file-based HSQLDB database: the first start runs upgrade tasks 1 to
 * 4 in build-number order, the second runs none. It builds Host from HostTest.settings() itself so
 * both starts share the same database directory.
 */
package com.solletia.pokerng;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import standin.Host;

/** J31: the upgrade tasks run once, in build-number order, on the first start with a database. */
class UpgradeTasksTest {

    @Test
    void upgradeTasksRunOnceInOrder() throws Exception {
        Properties settings = HostTest.settings();
        // A new temporary directory gives the first start an empty database.
        settings.setProperty("host.jdbc.url", "jdbc:hsqldb:file:" + Files.createTempDirectory("db") + "/jira");
        Host first = new Host(settings).start();
        first.stop();
        assertEquals(Arrays.asList(1, 2, 3, 4), first.upgradesRun);

        Host second = new Host(settings).start();
        second.stop();
        assertEquals(Collections.emptyList(), second.upgradesRun);
    }
}
