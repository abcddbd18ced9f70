// Stand-in for the Jira host API (see README).
package com.atlassian.migration.app.listener;
import com.atlassian.migration.app.AccessScope;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import java.util.Set;
/**
 * Migration-start callback, app keys and requested data access scopes.
 */
public interface DiscoverableListener {
    void onStartAppMigration(AppCloudMigrationGateway gateway, String transferId, MigrationDetailsV1 migrationDetails);
    String getCloudAppKey();
    String getServerAppKey();
    Set<AccessScope> getDataAccessScopes();
}
