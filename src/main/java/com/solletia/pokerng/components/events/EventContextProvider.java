/*
 * Assembles the flat string map attached to every analytics event. It holds the instance id, the
 * analytics flag, this plug-in's key, artifact and version, its license type and entitlement
 * number, and details of each Jira license. getContext rebuilds the map on every call, so it
 * follows the current license state. Absent values become "unknown" or an empty string, because
 * Guava's ImmutableMap rejects null values.
 */
package com.solletia.pokerng.components.events;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.extras.api.Product;
import com.atlassian.extras.api.jira.JiraLicense;
import com.atlassian.jira.bc.license.JiraLicenseService;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.solletia.pokerng.data.AnalyticsStatusDataProvider;
import com.solletia.pokerng.util.AgileEstimatesSettings;

import io.atlassian.fugue.Iterables;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EventContextProvider {

    private final JiraLicenseManager jiraLicenseManager;
    private final JiraLicenseService jiraLicenseService;
    private final PluginLicenseManager pluginLicenseManager;
    private final AgileEstimatesSettings agileEstimatesSettings;
    private final AnalyticsStatusDataProvider analyticsStatusDataProvider;
    private final PluginAccessor pluginAccessor;

    /**
     * The sections are merged into one ImmutableMap, so their keys must stay distinct; a duplicate
     * makes build throw.
     */
    public Map<String, String> getContext() {
        return ImmutableMap.<String, String>builder()
                .put("instanceId", agileEstimatesSettings.getAnalyticsJiraInstanceId())
                .put("analyticsEnabled", String.valueOf(analyticsStatusDataProvider.canCollectAnalytics()))
                .putAll(getPluginContext())
                .putAll(getPluginLicenseContext())
                .putAll(getJiraLicenseContext())
                .build();
    }

    private Map<String, String> getPluginContext() {
        // A null result, meaning the plug-in is not found under this key, leaves out all three
        // plug-in entries rather than failing.
        Plugin plugin = pluginAccessor.getPlugin("com.solletia.jira.plugins.jiraplanningpoker");
        if (plugin == null) {
            return Collections.emptyMap();
        }

        return ImmutableMap.<String, String>builder()
                .put("pluginKey", "com.solletia.jira.plugins.jiraplanningpoker")
                .put("pluginArtifact",  plugin.getPluginArtifact().getName())
                .put("pluginVersion", plugin.getPluginInformation().getVersion())
                .build();
    }

    /**
     * The first license gets unsuffixed keys and later ones get "2", "3" and so on. The first
     * license sees i as 0 and gets suffix "". The second sees i as 1, which is then incremented,
     * and gets "2". After the loop i equals the number of licenses, giving jiraLicenseCount.
     */
    private Map<String, String> getJiraLicenseContext() {
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();

        int i = 0;
        for (LicenseDetails licenseDetails : getLicenses()) {
            JiraLicense license = licenseDetails.getJiraLicense();
            String licenseSuffix = i++ == 0 ? "" : String.valueOf(i);
            builder.put("jiraLicensedApps" + licenseSuffix, Joiner.on(",").join(licenseDetails.getLicensedApplications().getKeys()))
                    .put("jiraLicenseSen" + licenseSuffix, getJiraSupportEntitlementNumber(license))
                    .put("jiraLicenseType" + licenseSuffix, getJiraLicenseType(license))
                    .put("jiraUserTier" + licenseSuffix, getJiraUserTier(license))
                    .put("jiraLicenseStart" + licenseSuffix, getLicenseTimestamp(license.getPurchaseDate()))
                    .put("jiraLicenseExpiry" + licenseSuffix, getLicenseTimestamp(license.getExpiryDate()))
                    .put("jiraLicenseMaintenance"  + licenseSuffix, getLicenseTimestamp(license.getMaintenanceExpiryDate()));
        }

        builder.put("jiraLicenseCount", String.valueOf(i));
        // Lists application keys from the license manager across all licenses, apart from the
        // namespace filter used in getLicenses.
        builder.put("jiraApplicationKeys", jiraLicenseManager.getAllLicensedApplicationKeys().stream()
                                                                     .map(ApplicationKey::toString)
                                                                     .collect(Collectors.joining(",")));
        return builder.build();
    }

    /**
     * Keeps only licenses whose product namespace contains Jira's namespace; the filter is lazy
     * and runs as the loop iterates.
     */
    private Iterable<LicenseDetails> getLicenses() {
        return Iterables.filter(jiraLicenseService.getLicenses(), licenseDetails ->
                                            licenseDetails.getJiraLicense().getProduct()
                                                   .getNamespace().contains(Product.JIRA.getNamespace()));
    }


    /**
     * Without a plug-in license both entries are "unknown".
     */
    private Map<String, String> getPluginLicenseContext() {
        Option<PluginLicense> license = pluginLicenseManager.getLicense();
        return ImmutableMap.<String, String>builder()
                .put("licenseType", getLicenseType(license))
                .put("sen", getSupportEntitlementNumber(license))
                .build();
    }

    /**
     * Epoch milliseconds as a string, or an empty string when the date is null.
     */
    private static String getLicenseTimestamp(Date licenseDate) {
        return licenseDate != null ? String.valueOf(licenseDate.getTime()) : "";
    }

    private static String getJiraSupportEntitlementNumber(JiraLicense license) {
        return license.getSupportEntitlementNumber() != null ? license.getSupportEntitlementNumber() : "unknown";
    }

    /**
     * "unlimited" or the maximum user count, for example "250".
     */
    private static String getJiraUserTier(JiraLicense license) {
        return license.isUnlimitedNumberOfUsers() ? "unlimited" : String.valueOf(license.getMaximumNumberOfUsers());
    }

    private static String getJiraLicenseType(JiraLicense license) {
        return license.getLicenseType() != null ? license.getLicenseType().name() : "unknown";
    }

    /**
     * "unknown" without a license, otherwise "evaluation" or "paid" by the evaluation flag.
     */
    private static String getLicenseType(Option<PluginLicense> license) {
        if (!license.isDefined()) {
            return "unknown";
        }

        return license.get().isEvaluation() ? "evaluation" : "paid";
    }

    /**
     * "unknown" when there is no license or the license has no entitlement number.
     */
    private static String getSupportEntitlementNumber(Option<PluginLicense> license) {
        if (!license.isDefined() || !license.get().getSupportEntitlementNumber().isDefined()) {
            return "unknown";
        }
        else {
            return license.get().getSupportEntitlementNumber().get();
        }
    }

    @Autowired
    public EventContextProvider(final JiraLicenseManager jiraLicenseManager,
                                final JiraLicenseService jiraLicenseService,
                                final PluginLicenseManager pluginLicenseManager,
                                final AgileEstimatesSettings agileEstimatesSettings,
                                final AnalyticsStatusDataProvider analyticsStatusDataProvider,
                                final PluginAccessor pluginAccessor) {
        this.jiraLicenseManager = jiraLicenseManager;
        this.jiraLicenseService = jiraLicenseService;
        this.pluginLicenseManager = pluginLicenseManager;
        this.agileEstimatesSettings = agileEstimatesSettings;
        this.analyticsStatusDataProvider = analyticsStatusDataProvider;
        this.pluginAccessor = pluginAccessor;
    }
}
