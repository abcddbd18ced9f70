/*
 * Sends the changelog service's show flag, last version number and last-check time to the front
 * end as JSON.
 */
package com.solletia.pokerng.data;

import com.google.common.collect.ImmutableMap;
import com.solletia.pokerng.service.ChangelogService;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangelogDataProvider extends SafeDataProvider {
    private static final Logger log = LoggerFactory.getLogger(ChangelogDataProvider.class);
    private final ChangelogService changelogService;

    /**
     * The last check time is sent as epoch milliseconds. A null from any getter makes this throw,
     * and the base logs the error and writes no data.
     */
    @Override
    ImmutableMap<String, ? extends Serializable> provideData() {
        return ImmutableMap.of(
                "showChangelog", changelogService.getShowChangelog(),
                "lastVersion", changelogService.getLastVersionNumber(),
                "lastCheck", changelogService.getLastCheck().getMillis()
        );
    }

    public ChangelogDataProvider(ChangelogService changelogService) {
        this.changelogService = changelogService;
    }
}
