/*
 * Adds the URL flag only while the Tomcat integration service reports that no check has been
 * recorded.
 */
package com.solletia.pokerng.conditions.urlreading;

import com.solletia.pokerng.service.TomcatIntegrationInfoService;

public class DoTomcatIntegrationCheckCondition extends SimpleUrlReadingCondition {
    final TomcatIntegrationInfoService tomcatIntegrationInfoService;

    public DoTomcatIntegrationCheckCondition( TomcatIntegrationInfoService tomcatIntegrationInfoService) {
        this.tomcatIntegrationInfoService = tomcatIntegrationInfoService;
    }
    /**
     * Negates hasChecked, so the result is true until the service reports a check.
     */
    @Override
    protected boolean isConditionTrue() {

        return !tomcatIntegrationInfoService.hasChecked();
    }

    @Override
    protected String queryKey() {
        return "csp_" + this.getClass().getSimpleName();
    }
}
