/*
 * Reads and writes three changelog-popup values for the current user through PropertyStore:
 * whether to show the changelog, the last version seen and the time of the last check. Each getter
 * has a default: show true, version "0.0.0", and epoch millisecond 0, which is earlier than any
 * real check time.
 */
package com.solletia.pokerng.service;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ChangelogService {
    private static final String SHOW_CHANGELOG_FLAG = "ap-changelog-show";
    private static final String LAST_VERSION_NUMBER = "ap-changelog-last-version";
    private static final String LAST_CHECK = "ap-changelog-last-check";

    private final PropertyStore propertyStore;

    @Autowired
    public ChangelogService(PropertyStore propertyStore) {
        this.propertyStore = propertyStore;
    }

    public boolean getShowChangelog() {
        return propertyStore.getBooleanForCurrentUser(SHOW_CHANGELOG_FLAG, true);
    }

    public void setShowChangelog(boolean showChangelog) {
        propertyStore.setBooleanForCurrentUser(SHOW_CHANGELOG_FLAG, showChangelog);
    }

    public String getLastVersionNumber() {
        // "0.0.0" is the default, so a user who has never saved a version is treated as having
        // seen none.
        return propertyStore.getStringForCurrentUser(LAST_VERSION_NUMBER, "0.0.0");
    }

    public void setLastVersionNumber(String versionNumber) {
        propertyStore.setStringForCurrentUser(LAST_VERSION_NUMBER, versionNumber);
    }

    public DateTime getLastCheck() {
        return propertyStore.getDateForCurrentUser(LAST_CHECK, new DateTime(0));
    }

    public void setLastCheck(DateTime lastCheck) {
        propertyStore.setDateForCurrentUser(LAST_CHECK, lastCheck);
    }
}
