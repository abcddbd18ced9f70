// Stand-in for the Jira host API (see README).
package com.atlassian.migration.app.gateway;
import com.atlassian.migration.app.PaginatedMapping;
import java.io.OutputStream;
import java.util.Map;
import java.util.Set;
/**
 * Writes app data and reads ID mappings for one transfer.
 */
public interface AppCloudMigrationGateway {
    OutputStream createAppData(String transferId);
    Map<String, String> getMappingById(String transferId, String namespace, Set<String> ids);
    PaginatedMapping getPaginatedMapping(String transferId, String namespace, int pageSize);
}
