/*
 * Gathers analytics status for the front end: whether collection is allowed, instance and license
 * facts, session count, first-vote time, a bucketed user tier and a per-user anonymous id.
 * provideData calls the private helpers in turn and packs the results into one map, which the base
 * class writes as JSON. The per-user id is created on the first request from a logged-in user and
 * stored in that user's properties, so later calls return the same value. License facts come from
 * the plugin license manager. The Atlassian analytics setting is looked up through the plugin
 * container, and any failure there counts as disabled.
 */
package com.solletia.pokerng.data;

import com.atlassian.analytics.api.services.AnalyticsConfigService;
import com.atlassian.application.api.ApplicationKey;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.solletia.pokerng.service.AnalyticsExperimentsService;
import com.solletia.pokerng.service.EventSentOncePerJiraService;
import com.solletia.pokerng.service.PluginContainerAccessor;
import com.solletia.pokerng.service.PropertyStore;
import com.solletia.pokerng.service.managers.SessionManager;
import com.solletia.pokerng.util.AgileEstimatesSettings;

import java.io.Serializable;
import java.util.UUID;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AnalyticsStatusDataProvider extends SafeDataProvider {
    private static final Logger log = LoggerFactory.getLogger(AnalyticsStatusDataProvider.class);
    private final EventSentOncePerJiraService eventSentOncePerJiraService;
    private final AgileEstimatesSettings agileEstimatesSettings;
    private final ClusterManager clusterManager;
    private final PluginLicenseManager pluginLicenseManager;
    private final SessionManager sessionManager;
    private final AnalyticsExperimentsService analyticsExperimentsService;
    private final ApplicationRoleManager applicationRoleManager;
    private final PropertyStore propertyStore;
    private final JiraAuthenticationContext jiraAuthenticationContext;

    /**
     * Upper bounds of the user-count buckets, scanned in ascending order by guessTier. A count
     * above 10000 gives "Unlimited".
     */
    private final int[] tiers = {10, 25, 50, 100, 250, 500, 2000, 10000};

    @Override
    ImmutableMap<String, ? extends Serializable> provideData() {
        // A null first-vote date is sent as 0, because the map builder rejects null values.
        DateTime firstVoteDate = analyticsExperimentsService.getFirstVoteDate();

        // Every value must be non-null. If the builder throws, the base class logs the error and
        // writes nothing.
        return ImmutableMap.<String, Serializable>builder()
                .put("areAnalyticsEnabled", canCollectAnalytics())
                .put("instanceId", agileEstimatesSettings.getAnalyticsJiraInstanceId())
                .put("sen", getSupportEntitlementNumber())
                .put("userUuid", getAnalyticsUuidForCurrentUser())
                .put("isClustered", clusterManager.isClustered())
                .put("isEvaluation", isEvaluation())
                .put("isPaidLicense", isPaidLicense())
                .put("alreadySentOneTimeEvents", ImmutableList.copyOf(eventSentOncePerJiraService.getAlreadySentEvents()))
                .put("numberOfInstanceSessions", sessionManager.getSessionCount())
                .put("firstVoteDate", (firstVoteDate != null) ? firstVoteDate.getMillis() : 0L)
                .put("jiraSoftwareTier", guessTier())
                .build();
    }

    /**
     * All anonymous users share the id "anonymous", and nothing is stored for them. A logged-in
     * user gets a random UUID on the first call, saved under "analyticsUuid", and the saved value
     * on later calls.
     */
    private String getAnalyticsUuidForCurrentUser() {
        ApplicationUser applicationUser = jiraAuthenticationContext.getUser();

        if(applicationUser == null) {
            return "anonymous";
        }

        String uuid = propertyStore.getStringForCurrentUser("analyticsUuid", null);
        if(uuid != null) {
            return uuid;
        }

        String generatedUuid = UUID.randomUUID().toString();
        propertyStore.setStringForCurrentUser("analyticsUuid", generatedUuid);
        return generatedUuid;
    }

    /**
     * Returns the smallest bucket that is at least the jira-software user count. For example, 0
     * gives "10", 30 gives "50", 10000 gives "10000" and 10001 gives "Unlimited".
     */
    private String guessTier() {
        int userCount = applicationRoleManager.getUserCount(ApplicationKey.valueOf("jira-software"));
        for(int tier: tiers) {
            if(tier >= userCount){
                return String.valueOf(tier);
            }
        }
        return "Unlimited";
    }

    /**
     * An absent license or an absent entitlement number gives an empty string.
     */
    private String getSupportEntitlementNumber() {
        return pluginLicenseManager
                .getLicense()
                .flatMap(PluginLicense::getSupportEntitlementNumber)
                .getOrElse("");
    }

    /**
     * Gives false when there is no license; otherwise gives the license's evaluation flag.
     */
    private boolean isEvaluation() {
        return pluginLicenseManager
                .getLicense()
                .map(new Function<PluginLicense, Boolean>() {
                    @Override
                    public Boolean apply(@Nullable PluginLicense pluginLicense) {
                        return pluginLicense.isEvaluation();
                    }
                })
                .getOrElse(false);
    }

    /**
     * Is not simply the inverse of isEvaluation. With no license both return false, so an
     * unlicensed instance counts as neither evaluation nor paid.
     */
    private boolean isPaidLicense() {
        return pluginLicenseManager
                .getLicense()
                .map(new Function<PluginLicense, Boolean>() {
                    @Override
                    public Boolean apply(@Nullable PluginLicense pluginLicense) {
                        return !pluginLicense.isEvaluation();
                    }
                })
                .getOrElse(false);
    }

    /**
     * Requires both the Atlassian analytics setting and the app's own analytics setting to be on.
     */
    public boolean canCollectAnalytics() {
        return areAtlassianAnalyticsEnabled() && agileEstimatesSettings.isAnalyticsEnabled();
    }

    /**
     * An absent analytics bean, or any exception during the lookup or the call, gives false. The
     * exception is logged only at debug level.
     */
    private boolean areAtlassianAnalyticsEnabled() {
        try {
            return PluginContainerAccessor.getAnalyticClientBean(AnalyticsConfigService.class)
                    .map(AnalyticsConfigService::canCollectAnalytics)
                    .orElse(false);
        } catch (Exception e) {
            log.debug("Unable to invoke canCollectAnalytics on AnalyticsConfig", e);
            return false;
        }
    }

    public AnalyticsStatusDataProvider(EventSentOncePerJiraService eventSentOncePerJiraService,
                                       AgileEstimatesSettings agileEstimatesSettings,
                                       ClusterManager clusterManager,
                                       PluginLicenseManager pluginLicenseManager,
                                       SessionManager sessionManager,
                                       AnalyticsExperimentsService analyticsExperimentsService,
                                       ApplicationRoleManager applicationRoleManager,
                                       PropertyStore propertyStore,
                                       JiraAuthenticationContext jiraAuthenticationContext) {
        this.eventSentOncePerJiraService = eventSentOncePerJiraService;
        this.agileEstimatesSettings = agileEstimatesSettings;
        this.clusterManager = clusterManager;
        this.pluginLicenseManager = pluginLicenseManager;
        this.sessionManager = sessionManager;
        this.analyticsExperimentsService = analyticsExperimentsService;
        this.applicationRoleManager = applicationRoleManager;
        this.propertyStore = propertyStore;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
    }
}
