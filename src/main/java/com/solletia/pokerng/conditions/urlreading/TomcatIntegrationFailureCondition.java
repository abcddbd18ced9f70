/*
 * Adds the URL flag when the Tomcat integration service reports a failure, so the gated resource
 * is included only after a failure has been recorded.
 */
package com.solletia.pokerng.conditions.urlreading;

import com.atlassian.plugin.PluginParseException;
import com.solletia.pokerng.service.TomcatIntegrationInfoService;

import java.util.Map;

public class TomcatIntegrationFailureCondition extends SimpleUrlReadingCondition {
    final TomcatIntegrationInfoService tomcatIntegrationInfoService;

    public TomcatIntegrationFailureCondition(TomcatIntegrationInfoService tomcatIntegrationInfoService) {
        this.tomcatIntegrationInfoService = tomcatIntegrationInfoService;
    }

    /**
     * Repeats the base's empty init, so any parameters are ignored.
     */
    @Override
    public void init(Map<String, String> params) throws PluginParseException {

    }
    @Override
    protected boolean isConditionTrue () {
        return tomcatIntegrationInfoService.isFailed();
    }

    /**
     * Gives "csp_TomcatIntegrationFailureCondition". This differs from
     * DoTomcatIntegrationCheckCondition's key, although both conditions use the same service.
     */
    @Override
    protected String queryKey () {
        return "csp_" + this.getClass().getSimpleName();
    }
}
