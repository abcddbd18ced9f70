/*
 * Plugin-wide settings held in one OFBiz-backed PropertySet. Each getter and setter reads or
 * writes that store directly, with a built-in default where a value may be absent. The analytics
 * instance ID is the only value cached in a field; it is generated and persisted the first time
 * the class is constructed. The deprecated board whitelist getter also migrates its property from
 * string to text storage when it finds the old type.
 */
package com.solletia.pokerng.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.opensymphony.module.propertyset.InvalidPropertyTypeException;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.PropertySetManager;
import com.solletia.pokerng.components.events.EventCollector;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AgileEstimatesSettings {
    private static final Logger log = LoggerFactory.getLogger(AgileEstimatesSettings.class);
    private static final String DB_CHECK_DISABLED = "dbCheckDisabled";

    final private PropertySet propertySet;

    public static final String SETTINGS_NAME = "com.solletia.agileEstimatesSettings";

    private static final String ATMOSPHERE_TRANSPORT = "atmosphereTransport";

    private static final String ANALYTICS_DISABLED = "analyticsDisabled";

    private static final String ANALYTICS_JIRA_INSTANCE_ID = "analyticsInstanceId";

    /**
     * @deprecated in favour of per-Session boards visibility tracking via BoardVisibility entity.
     * boards to whitelist
     */
    private static final String LIMIT_TO_BOARDS_IDS = "limitToBoardsIds";

    private static final String NEW_BOARDS_VISIBILITY = "newBoardVisibility";

    private String analyticsJiraInstanceId = null;

    public AgileEstimatesSettings() {
        // The store is keyed by delegator "default", entity name SETTINGS_NAME and entity ID 1, so
        // every instance of this class reads and writes the same settings.
        propertySet = PropertySetManager.getInstance("ofbiz", ImmutableMap.<String, Object>builder()
                .put("delegator.name", "default")
                .put("entityName", SETTINGS_NAME)
                .put("entityId", 1L)
                .build());

        // generate JIRA instance identifier
        analyticsJiraInstanceId = propertySet.getText(ANALYTICS_JIRA_INSTANCE_ID);
        // A missing or empty stored ID triggers a new random UUID. It is saved at once, so later
        // constructions reuse it instead of generating another.
        if (Strings.isNullOrEmpty(analyticsJiraInstanceId)) {
            analyticsJiraInstanceId = UUID.randomUUID().toString();
            propertySet.setText(ANALYTICS_JIRA_INSTANCE_ID, analyticsJiraInstanceId);
        }
    }

    public void setAtmosphereTransport(String value) {
        propertySet.setText(ATMOSPHERE_TRANSPORT, value);
    }

    public String getAtmosphereTransport() {
        String storedValue = propertySet.getText(ATMOSPHERE_TRANSPORT);
        // Falls back to "long-polling" while no transport has been stored.
        return (storedValue != null) ? storedValue : "long-polling";
    }

    /**
     * Enables or disables analytics statistics sending.
     * @param value true - enabled, false - no statistics will be sent
     */
    public void setAnalyticsEnabled(boolean value) {
        // collect anonymous stats
        collectAnalyticsState();
        // Stored inverted under the disabled key: setAnalyticsEnabled(true) writes false. The
        // collector is invoked before this write happens.
        propertySet.setBoolean(ANALYTICS_DISABLED, !value);
    }

    private void collectAnalyticsState() {
        // Looked up from OSGi on each call rather than injected. When the lookup returns null,
        // only a warning is logged and the flag is still saved.
        final EventCollector eventCollector = ComponentAccessor.getOSGiComponentInstanceOfType(EventCollector.class);

        if (eventCollector != null) {
            eventCollector.collectAnalyticsState();
        } else {
            log.warn("ComponentAccessor.getOSGiComponentInstanceOfType(EventCollector.class); failed! AP will continue to function normally.");
        }
    }

    public boolean isAnalyticsEnabled() {
        return !propertySet.getBoolean(ANALYTICS_DISABLED);
    }

    public String getAnalyticsJiraInstanceId() {
        return analyticsJiraInstanceId;
    }

    /**
     * @deprecated in favour of per-Session boards visibility tracking via BoardVisibility entity.
     */
    @Deprecated
    public Set<Long> getLimitToBoardsIds() {
        String rawLimitToBoardsIds = null;

        // migrate from the old string storage to the new text storage
        try {
            // Data stored under this key with string type makes getText throw
            // InvalidPropertyTypeException.
            rawLimitToBoardsIds = propertySet.getText(LIMIT_TO_BOARDS_IDS);
        } catch (InvalidPropertyTypeException e) {
            rawLimitToBoardsIds = propertySet.getString(LIMIT_TO_BOARDS_IDS);
            propertySet.remove(LIMIT_TO_BOARDS_IDS);
            // Removing the entry before setText re-creates it with text type, so later calls read
            // it through getText without the exception.
            propertySet.setText(LIMIT_TO_BOARDS_IDS, rawLimitToBoardsIds);
        }

        // if no limitations, just return an empty set
        if (StringUtils.isBlank(rawLimitToBoardsIds)) {
            return Collections.emptySet();
        }

        // Splits on commas and parses each piece. "10,,12" gives {10, 12} because empty pieces are
        // dropped, and duplicates collapse in the immutable set. A piece containing spaces or
        // letters makes Long.parseLong throw NumberFormatException.
        return ImmutableSet.copyOf(Iterables.transform(Arrays.asList(StringUtils.split(rawLimitToBoardsIds, ',')), new Function<String, Long>() {
            @Override
            public Long apply(@Nullable String s) {
                return Long.parseLong(s);
            }
        }));
    }

    /**
     * Allows new boards to be creatable via pretty much any Session.
     * @param showNewBoards should new boards be by default creatable (false - no new boards can be used, leaving this choice to per-Session basis)
     */
    public void setNewBoardsVisibility(boolean showNewBoards) {
        propertySet.setBoolean(NEW_BOARDS_VISIBILITY, showNewBoards);
    }

    public boolean getNewBoardsVisibility() {
        return propertySet.getBoolean(NEW_BOARDS_VISIBILITY);
    }

    public void setDbCheckDisabled(final boolean dbCheckDisabled) {
        propertySet.setBoolean(DB_CHECK_DISABLED, dbCheckDisabled);
    }

    public boolean isDbCheckDisabled() {
        return propertySet.getBoolean(DB_CHECK_DISABLED);
    }
}
