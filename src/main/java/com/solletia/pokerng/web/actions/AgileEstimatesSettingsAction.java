/*
 * Lets system admins view and change three plugin settings: whether analytics is on, whether the
 * database check is off, and the Atmosphere transport name. WebWork fills the private fields from
 * request parameters through the setters before doExecute runs. doExecute then either copies the
 * fields into the shared AgileEstimatesSettings store or loads the stored values into the fields
 * for the form. The getters marked @ActionViewData expose the fields, a saved flag and the XSRF
 * token to the view.
 */
package com.solletia.pokerng.web.actions;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.ActionViewData;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.solletia.pokerng.service.AgileEstimatesPermissionService;
import com.solletia.pokerng.util.AgileEstimatesSettings;

/**
 * GET shows the form. POST with updateConfiguration=true and the form's atl_token saves it. Only
 * system admins get past the first check.
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class AgileEstimatesSettingsAction extends JiraWebActionSupport {

    private boolean analyticsEnabled;
    private boolean dbCheckDisabled;
    private String atmosphereTransport;
    // Set from the request; true means the submitted form is to be saved rather than shown.
    private boolean updateConfiguration;

    private final AgileEstimatesSettings agileEstimatesSettings;
    private final AgileEstimatesPermissionService agileEstimatesPermissionService;

    public AgileEstimatesSettingsAction(AgileEstimatesPermissionService agileEstimatesPermissionService,
                                        AgileEstimatesSettings agileEstimatesSettings) {
        this.agileEstimatesPermissionService = agileEstimatesPermissionService;
        this.agileEstimatesSettings = agileEstimatesSettings;
    }

    @Override
    public String doExecute() {

        // The sysadmin check comes first, so a non-admin is refused even on a save that carries a
        // valid token.
        if (!agileEstimatesPermissionService.isCurrentUserSysAdmin()) {
            return "permissionviolation";
        } else if (updateConfiguration) {
            // A save that is not a POST carrying this session's XSRF token is refused.
            if (!"POST".equals(getHttpRequest().getMethod()) || !getXsrfToken().equals(getHttpRequest().getParameter("atl_token"))) {
                return "permissionviolation";
            }
            // Values are written straight from the bound fields; a boolean whose parameter was not
            // sent keeps its default false, so the save stores false for it.
            agileEstimatesSettings.setAnalyticsEnabled(analyticsEnabled);
            agileEstimatesSettings.setAtmosphereTransport(atmosphereTransport);
            agileEstimatesSettings.setDbCheckDisabled(dbCheckDisabled);

            return "success";
        } else {
            // Fills the fields from storage so the "input" view shows the current values.
            analyticsEnabled = agileEstimatesSettings.isAnalyticsEnabled();
            atmosphereTransport = agileEstimatesSettings.getAtmosphereTransport();
            dbCheckDisabled = agileEstimatesSettings.isDbCheckDisabled();

            return "input";
        }
    }

    @ActionViewData
    public boolean getConfigurationSaved() {
        return updateConfiguration;
    }

    public void setUpdateConfiguration(boolean updateConfiguration) {
        this.updateConfiguration = updateConfiguration;
    }

    @ActionViewData
    public String getAnalyticsEnabled() {
        return Boolean.toString(analyticsEnabled);
    }

    // Boolean.valueOf yields true only for "true", ignoring case; null, "on" or "yes" all give
    // false.
    public void setAnalyticsEnabled(String analyticsEnabledAsString) {
        this.analyticsEnabled = Boolean.valueOf(analyticsEnabledAsString);
    }

    @ActionViewData
    public String getDbCheckDisabled() {
        return Boolean.toString(dbCheckDisabled);
    }

    public void setDbCheckDisabled(String dbCheckDisabledAsString) {
        this.dbCheckDisabled = Boolean.valueOf(dbCheckDisabledAsString);
    }

    @ActionViewData
    public String getAtmosphereTransport() {
        return this.atmosphereTransport;
    }

    public void setAtmosphereTransport(String atmosphereTransport) {
        this.atmosphereTransport = atmosphereTransport;
    }

    @ActionViewData
    public String getAltToken() {
        return getXsrfToken();
    }

}
