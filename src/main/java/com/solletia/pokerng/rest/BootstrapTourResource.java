/*
 * Serves the interactive-session product-tour state for the logged-in user: whether to show the
 * tour and which step the user has reached. Whether to show it combines a site-wide switch in
 * global plugin settings with a per-user flag from CurrentUserPropertyService. The step is stored
 * per user only. Both endpoints answer 401 when no user is authenticated, before reading or
 * writing anything.
 */
package com.solletia.pokerng.rest;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.solletia.pokerng.service.CurrentUserPropertyService;
import com.solletia.pokerng.service.JiraConfigService;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
@Path("/tour-flags")
public class BootstrapTourResource {
    // Key of the site-wide switch in global plugin settings. Its stored value is compared against
    // the text true.
    public static final String SHOW_PRODUCT_TOURS_FLAG = "ap-show-product-tours";
    private static final String SHOULD_SHOW_INTERACTIVE_SESSION_TOUR = "ap-tour-interactive-session-show";
    private static final String INTERACTIVE_SESSION_TOUR_STEP = "ap-tour-interactive-session-step";

    final JiraAuthenticationContext jiraAuthenticationContext;
    final PluginSettings pluginSettings;
    final JiraConfigService jiraConfigService;
    final CurrentUserPropertyService currentUserPropertyService;

    @Inject
    public BootstrapTourResource(JiraAuthenticationContext jiraAuthenticationContext,
                                 PluginSettingsFactory pluginSettingsFactory,
                                 JiraConfigService jiraConfigService,
                                 CurrentUserPropertyService currentUserPropertyService) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.jiraConfigService = jiraConfigService;
        this.currentUserPropertyService = currentUserPropertyService;
        // Global settings, not per-user ones, so this switch applies to the whole instance.
        this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @JsonAutoDetect
    public static class TourFlagMessage {
        public Boolean shouldShowTour;
        public Integer currentStep;
    }

    @GET
    @Path ("/interactive")
    public Response getInteractiveTourFlag() {
        if (jiraAuthenticationContext.getUser() == null) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // Anything but the exact string true, including an unset key, counts as off, so tours stay
        // hidden until the switch is set.
        Boolean showToursInThisJira = Boolean.TRUE.toString().equals(pluginSettings.get(SHOW_PRODUCT_TOURS_FLAG));
        // A user with nothing stored defaults to showing the tour at step 0. The result is true
        // only when both the site switch and this per-user flag are on.
        Boolean showInteractiveSessionTourFlag = currentUserPropertyService.getBoolean(SHOULD_SHOW_INTERACTIVE_SESSION_TOUR, true);
        Boolean shouldShowTour = showToursInThisJira && showInteractiveSessionTourFlag;
        Integer currentStep = currentUserPropertyService.getInteger(INTERACTIVE_SESSION_TOUR_STEP, 0);

        return Response.ok(new TourFlagMessage(shouldShowTour, currentStep)).build();
    }

    @PUT
    @Path ("/interactive")
    public Response setInteractiveTourFlag(TourFlagMessage tourFlagMessage) {
        if (jiraAuthenticationContext.getUser() == null) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // Writes only the per-user values, never the site switch.
        currentUserPropertyService.setBoolean(SHOULD_SHOW_INTERACTIVE_SESSION_TOUR, tourFlagMessage.shouldShowTour);
        currentUserPropertyService.setInteger(INTERACTIVE_SESSION_TOUR_STEP, tourFlagMessage.currentStep);
        return Response.noContent().build();
    }
}
