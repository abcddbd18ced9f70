/*
 * Forwards plug-in lifecycle and license events to analytics. Once Spring has injected its
 * dependencies the bean registers itself with the license event registry, and it unregisters on
 * destroy. A change event or a check event that carries a license sends a "license change" event.
 * On application start it reports the analytics state, sends an initialization event and logs the
 * result of the database health check.
 */
package com.solletia.pokerng.components.events;

import com.atlassian.event.api.EventListener;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.license.event.PluginLicenseChangeEvent;
import com.atlassian.upm.api.license.event.PluginLicenseCheckEvent;
import com.atlassian.upm.api.util.Option;
import com.solletia.pokerng.health.DatabaseChecks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class PluginEventsListener implements InitializingBean, DisposableBean, LifecycleAware {

    private static final Logger log = LoggerFactory.getLogger(PluginEventsListener.class);

    private final PluginLicenseEventRegistry pluginLicenseEventRegistry;
    private final EventCollector eventCollector;
    private final DatabaseChecks databaseChecks;

    public PluginEventsListener(PluginLicenseEventRegistry pluginLicenseEventRegistry,
                                EventCollector eventCollector, DatabaseChecks databaseChecks) {
        this.pluginLicenseEventRegistry = pluginLicenseEventRegistry;
        this.eventCollector = eventCollector;
        this.databaseChecks = databaseChecks;
    }

    @EventListener
    public void onPluginLicenseChangeEvent(PluginLicenseChangeEvent event) {
        PluginLicense license = event.getLicense();
        // A change event's license is always wrapped in some, so every change event is tracked.
        trackPluginLicenseChange(Option.some(license));
    }

    @EventListener
    public void onPluginLicenseCheckEvent(PluginLicenseCheckEvent event) {
        // A check event may carry no license; in that case nothing is sent.
        Option<PluginLicense> license = event.getLicense();
        trackPluginLicenseChange(license);
    }

    private void trackPluginLicenseChange(Option<PluginLicense> licenseOption) {
        if (!licenseOption.isDefined()) return;
        // The event still passes EventCollector's analytics permission check.
        eventCollector.collect("license change");
    }

    @Override
    public void destroy() {
        pluginLicenseEventRegistry.unregister(this);
    }


    @Override
    public void afterPropertiesSet() throws Exception {
        pluginLicenseEventRegistry.register(this);
    }

    /**
     * The analytics state event is sent regardless of permission, the initialization event only
     * when collection is allowed. The database check only logs and does not stop startup.
     */
    @Override
    public void onStart() {
        eventCollector.collectAnalyticsState();
        eventCollector.collect("plugin initialization");
        checkDb();
    }

    private void checkDb() {
        if (databaseChecks.isDatabaseIsHealthy()) {
            log.info("Database check passed!");
        } else {
            log.error("Agile Poker discovered problems with your database connection: {}. AP might not function properly. Please contact your Jira administrator to fix those. If problem persists please contact support@vendor.example", databaseChecks.getErrors());
        }
    }
}
