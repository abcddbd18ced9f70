/*
 * Adds one issue type to the field configuration scheme that an estimation custom field uses for a
 * given project, for admins only. The request first passes an admin check and then a check against
 * the field's managed-configuration rules. It then picks a scheme: one tied to the project, or
 * else the first global one. Scheme details are copied into the response. The issue type is added
 * to the scheme's set, and only a real addition outside a dry run changes anything. In that case
 * contexts and configs are rebuilt, the scheme is updated, caches are refreshed and a reindex
 * message is pushed if needed.
 */
package com.solletia.pokerng.rest;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.ReindexMessageManager;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItem;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.customfields.CustomFieldUtils;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.action.admin.customfields.CustomFieldContextConfigHelper;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.solletia.pokerng.rest.request.ConfigurationSchemeRequest;
import com.solletia.pokerng.rest.response.ConfigurationSchemeResponse;
import com.solletia.pokerng.service.AgileEstimatesPermissionService;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Path("/configurationScheme/{projectId}/{customFieldId}/{issueTypeId}")
public class ConfigurationSchemeResource {
    private final AgileEstimatesPermissionService agileEstimatesPermissionService;
    private final CustomFieldManager customFieldManager;
    private final CustomFieldContextConfigHelper customFieldContextConfigHelper;
    private final ManagedConfigurationItemService managedConfigurationItemService;
    private final FieldConfigSchemeManager fieldConfigSchemeManager;
    private final ConstantsManager constantsManager;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final ReindexMessageManager reindexMessageManager;
    private final ProjectManager projectManager;

    @Inject
    public ConfigurationSchemeResource(final AgileEstimatesPermissionService agileEstimatesPermissionService,
                                       final CustomFieldManager customFieldManager,
                                       final ManagedConfigurationItemService managedConfigurationItemService,
                                       final FieldConfigSchemeManager fieldConfigSchemeManager,
                                       final ConstantsManager constantsManager,
                                       final JiraAuthenticationContext jiraAuthenticationContext,
                                       final ReindexMessageManager reindexMessageManager,
                                       final ProjectManager projectManager
                                       ) {
        this.agileEstimatesPermissionService = agileEstimatesPermissionService;
        this.customFieldManager = customFieldManager;
        this.managedConfigurationItemService = managedConfigurationItemService;
        this.fieldConfigSchemeManager = fieldConfigSchemeManager;
        this.constantsManager = constantsManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.projectManager = projectManager;

        customFieldContextConfigHelper = ComponentAccessor.getComponent(CustomFieldContextConfigHelper.class);

        try {
            this.reindexMessageManager = reindexMessageManager;
        } catch (Exception e) {
            // let re-package it
            throw new RuntimeException(e);
        }
    }

    /**
     * Always answers HTTP 200 and signals the outcome through flags: forbidden, ambiguous (no
     * usable scheme) or success. An unknown custom field id returns a response with no flag set.
     * In a dry run, success is set without touching the scheme, so the caller can preview the
     * change.
     */
    @POST
    public Response turnOnEstimationCustomFieldForIssueId(@PathParam("projectId") Long projectId, @PathParam("issueTypeId") String issueTypeId, @PathParam("customFieldId") String customFieldId, ConfigurationSchemeRequest configurationSchemeRequest) {
        ConfigurationSchemeResponse response = new ConfigurationSchemeResponse();

        // The plugin-level admin check comes first, so a non-admin never triggers any field
        // lookup.
        if (!agileEstimatesPermissionService.isCurrentUserAdmin()) {
            response.forbidden = true;
            return Response.ok(response).build();
        }

        CustomField estimationCustomField = customFieldManager.getCustomFieldObject(customFieldId);
        if (estimationCustomField != null) {
            // A managed (locked) custom field may only be changed by users the
            // managed-configuration service allows, even if they passed the admin check.
            ManagedConfigurationItem managedConfigurationItem = managedConfigurationItemService.getManagedCustomField(estimationCustomField);
            ApplicationUser user = jiraAuthenticationContext.getUser();
            if (!managedConfigurationItemService.doesUserHavePermission(user, managedConfigurationItem)) {
                response.forbidden = true;
                return Response.ok(response).build();
            }

            FieldConfigScheme defaultEstimationCustomFieldConfigScheme = getBestSuitableConfigScheme(estimationCustomField, projectId);

            // Null means the field has no scheme linked to this project and no global scheme, so
            // the request stops here.
            if (defaultEstimationCustomFieldConfigScheme == null) {
                response.ambiguous = true;
                return Response.ok(response).build();
            }

            response.schemeName = defaultEstimationCustomFieldConfigScheme.getName();
            response.isGlobalContext = defaultEstimationCustomFieldConfigScheme.isAllProjects();
            // Lists.transform returns a lazy view, so project names are read only when the
            // response is serialized.
            response.projectNames = Lists.transform(defaultEstimationCustomFieldConfigScheme.getAssociatedProjectObjects(), new Function<Project, String>() {
                @Override
                public String apply(Project project) {
                    return project.getName();
                }
            });

            // The associated issue types are copied into a mutable set so that add() below can
            // report whether the requested type was already there.
            Set<IssueType> issueTypes = Sets.newHashSet(defaultEstimationCustomFieldConfigScheme.getAssociatedIssueTypes());
            // An issueTypeId of "-1" is turned into a null entry, which buildFieldConfigs later
            // maps to a null key.
            List<IssueType> newIssueTypes = "-1".equals(issueTypeId) ?
                    Lists.newArrayList((IssueType) null) :
                    Lists.newArrayList(constantsManager.getIssueType(issueTypeId));

            // For example, if the scheme covers {Story, Bug}, a request for Task adds it and
            // continues. A request for Story returns false, so nothing changes and success stays
            // false.
            boolean wasAdded = issueTypes.add(newIssueTypes.get(0));
            if (wasAdded) {
                if (!configurationSchemeRequest.isDryRun) {

                    // Contexts are rebuilt from the scheme's current project links, so the update
                    // keeps the projects as they are and changes only the issue types.
                    List<JiraContextNode> jiraContexts = buildJiraIssueContexts(defaultEstimationCustomFieldConfigScheme);

                    // This must be evaluated before the update, because it compares the scheme's
                    // current state with the new issue type list.
                    boolean messageRequired = customFieldContextConfigHelper.doesChangingContextAffectIssues(user, estimationCustomField, defaultEstimationCustomFieldConfigScheme, defaultEstimationCustomFieldConfigScheme.isAllProjects(), jiraContexts, Lists.newArrayList(issueTypes));

                    // Every issue type, old and new, is mapped to the scheme's single existing
                    // FieldConfig, so the added type shares the same configuration.
                    final FieldConfigScheme updatedConfigScheme = new FieldConfigScheme.Builder(defaultEstimationCustomFieldConfigScheme).setConfigs(buildFieldConfigs(issueTypes, defaultEstimationCustomFieldConfigScheme.getOneAndOnlyConfig())).toFieldConfigScheme();

                    fieldConfigSchemeManager.updateFieldConfigScheme(updatedConfigScheme, jiraContexts, estimationCustomField);

                    // Refreshes the field's cached schemes so later reads see the new issue type.
                    customFieldManager.refreshConfigurationSchemes(estimationCustomField.getIdAsLong());

                    if (messageRequired) {
                        // The reindex notice is pushed only when the context change affects
                        // existing issues.
                        reindexMessageManager.pushMessage(user, "admin.notifications.task.custom.fields");
                    }
                }
                response.success = true;
            }
        }

        return Response.ok(response).build();
    }

    /**
     * Returns the first scheme explicitly linked to projectId. Failing that, it returns the first
     * global scheme in iteration order, or null. For example, with schemes [global A, B linked to
     * project 10] and projectId 10, B is returned even though A was seen first.
     */
    private FieldConfigScheme getBestSuitableConfigScheme(CustomField estimationCustomField, final Long projectId) {
        FieldConfigScheme bestCandidate = null;

        for (FieldConfigScheme candidate : fieldConfigSchemeManager.getConfigSchemesForField(estimationCustomField)) {
            // Passing null as the default makes Iterables.find return null instead of throwing
            // when no project matches.
            boolean hasAssociationWithProject = null != Iterables.find(candidate.getAssociatedProjectObjects(), new Predicate<Project>() {
                @Override
                public boolean apply(Project project) {
                    return project.getId().equals(projectId);
                }
            }, null);

            if (hasAssociationWithProject) {
                return candidate;
            }
            if (candidate.isAllProjects() && bestCandidate == null) {
                bestCandidate = candidate; // store a first global scheme, just in case
            }
        }

        return bestCandidate;
    }

    /**
     * Converts the scheme's projects to a Long[] of ids and builds Jira contexts from them
     * together with the scheme's all-projects flag.
     */
    private List<JiraContextNode> buildJiraIssueContexts(FieldConfigScheme configScheme) {
        return CustomFieldUtils.buildJiraIssueContexts(configScheme.isAllProjects(), Iterables.toArray(Iterables.transform(configScheme.getAssociatedProjectObjects(), new Function<Project, Long>() {
                @Override
                public Long apply(Project input) {
                    return input.getId();
                }
            }), Long.class), projectManager);
    }

    /**
     * Keys each issue type's id to the same FieldConfig. The null entry becomes a null key, which
     * HashMap accepts. Issue types with equal ids collapse into one key.
     */
    private Map<String, FieldConfig> buildFieldConfigs(Collection<IssueType> issueTypes, FieldConfig fieldConfig) {
        Map<String, FieldConfig> configs = new HashMap<>(issueTypes.size());
        for (IssueType issueType : issueTypes) {
            configs.put(issueType == null ? null : issueType.getId(), fieldConfig);
        }
        return configs;
    }
}
