/*
 * A listener that the Atlassian app-migration framework calls when an app migration starts. On
 * start it builds a MappingContext from the transfer id and gateway and asks MigrationDtoProvider
 * for the complete DTO. MigrationSerializer then writes that DTO as JSON into a single app-data
 * stream opened on the gateway. The remaining methods report the app keys and the data-access
 * scopes the migration requests.
 */
package com.solletia.pokerng.cloudmigration;

import com.atlassian.migration.app.AccessScope;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.migration.app.listener.DiscoverableListener;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.solletia.pokerng.cloudmigration.dto.MigrationDto;
import com.solletia.pokerng.cloudmigration.provider.MappingContext;
import com.solletia.pokerng.cloudmigration.provider.MigrationDtoProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ExportAsService
@Component
public class CloudMigrationHandler implements DiscoverableListener {
    private static final Logger log = LoggerFactory.getLogger(CloudMigrationHandler.class);
    private final MigrationSerializer migrationSerializer;
    private final MigrationDtoProvider migrationDtoProvider;

    @Autowired
    public CloudMigrationHandler(MigrationDtoProvider migrationDtoProvider) {
        this.migrationDtoProvider = migrationDtoProvider;
        // The serializer is created here rather than injected, so every handler has its own
        // ObjectMapper.
        this.migrationSerializer = new MigrationSerializer();
    }

    @Override
    public void onStartAppMigration(AppCloudMigrationGateway gateway, String transferId, MigrationDetailsV1 migrationDetails) {
        log.info("Migration {} started", migrationDetails.getName());
        log.trace("migrationId: {}, migrationScopeId: {}, createdAt: {}, jiraClientKey: {}, confluenceClientKey: {},cloudUrl: {}",
                migrationDetails.getMigrationId(),
                migrationDetails.getMigrationScopeId(),
                migrationDetails.getCreatedAt(),
                migrationDetails.getJiraClientKey(),
                migrationDetails.getConfluenceClientKey(),
                migrationDetails.getCloudUrl()
        );

        final MappingContext context = new MappingContext(transferId, gateway);
        // The whole DTO is built before any stream is opened, so a failure inside the provider
        // propagates before any app data is written.
        final MigrationDto migrationDto = migrationDtoProvider.provide(context);

        // Try-with-resources closes the stream whether or not serialization succeeds.
        try (final OutputStream firstDataStream = gateway.createAppData(transferId)) {
            log.info("Writing app data on the cloud ... ");
            migrationSerializer.serialize(migrationDto, firstDataStream);
            log.info("App data is written.");
        } catch (IOException e) {
            // Wraps the IOException so the failure reaches the migration framework as an unchecked
            // exception, with the cause attached.
            throw new RuntimeException("Error uploading files to the cloud", e);
        }
    }

    @Override
    public String getCloudAppKey() {
        return "com.solletia.jira.plugins.jiraplanningpoker";
    }

    @Override
    public String getServerAppKey() {
        // Returns the same key as getCloudAppKey, so both sides of the migration identify the app
        // by one key.
        return "com.solletia.jira.plugins.jiraplanningpoker";
    }

    @Override
    public Set<AccessScope> getDataAccessScopes() {
        // Builds a new mutable HashSet holding these four scopes on every call.
        return Stream.of(AccessScope.APP_DATA_OTHER, AccessScope.PRODUCT_DATA_OTHER, AccessScope.MIGRATION_TRACING_IDENTITY, AccessScope.MIGRATION_TRACING_PRODUCT)
                .collect(Collectors.toCollection(HashSet::new));
    }
}
