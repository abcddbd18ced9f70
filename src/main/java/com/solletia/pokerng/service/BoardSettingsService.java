/*
 * Stores per-board estimation settings in an OfBiz-backed property set keyed by board id:
 * auto-show of votes, vote values text, field ids and sizing technique. Each setting has its own
 * Atlassian cache, whose loader reads the property set and wraps the value in an Option. A board
 * with nothing stored therefore caches none, and the getter supplies a default. Setters first
 * require that the logged-in user can edit the board, throwing PermissionException otherwise, then
 * write the property and evict that board's cache entry so the next read reloads it. Every getter
 * except isAutoShowVotes turns a loading failure into its default and logs a warning.
 */
package com.solletia.pokerng.service;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.fugue.Option;
import com.atlassian.jira.exception.PermissionException;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.PropertySetManager;
import com.solletia.pokerng.health.DatabaseChecks;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BoardSettingsService {
    private static final Logger log = LoggerFactory.getLogger(BoardSettingsService.class);

    private static final String AUTO_SHOW_VOTES_KEY = "isAutoShowVotes";
    private static final boolean AUTO_SHOW_VOTES_DEFAULT_VALUE = true;

    private static final String VOTE_VALUES_KEY = "voteValuesText";

    private static final String FIELDS_IDS_KEY = "fieldsIds";

    private static final String SIZING_TECHNIQUE_KEY = "sizingTechnique";

    private final AgileEstimatesPermissionService agileEstimatesPermissionService;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    /**
     * Values are Options so that a board with no stored value is cached as none, just like a board
     * that has a value.
     */
    private final Cache<Long, Option<Boolean>> isAutoShowVotesCache;
    private final Cache<Long, Option<String>> voteValuesCache;
    private final Cache<Long, Option<String>> fieldValuesCache;
    private final Cache<Long, Option<String>> sizingTechniqueCache;

    /**
     * Default vote values: eleven entries from "0" to "101" joined with the "‖" separator, giving
     * "0‖0.5‖1‖2‖…‖101".
     */
    private final String DEF_VOTE_VALUES = StringUtils.join(ImmutableList.of("0", "0.5", "1", "2", "3", "5", "8", "13", "21", "42", "101"), "‖");

    /**
     * Joining a single element adds no separator, so the default is just "description".
     */
    private final String DEF_FIELD_IDS = StringUtils.join(ImmutableList.of("description"), ",");

    @Autowired
    public BoardSettingsService(AgileEstimatesPermissionService agileEstimatesPermissionService,
                                JiraAuthenticationContext jiraAuthenticationContext,
                                CacheManager cacheManager,
                                DatabaseChecks databaseChecks) {
        this.agileEstimatesPermissionService = agileEstimatesPermissionService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        // Each cache name is prefixed with the class name, so each setting gets its own cache. The
        // loader lambda runs only on a miss for a board id.
        this.isAutoShowVotesCache = cacheManager.getCache(
                BoardSettingsService.class.getName() + ".isAutoShowVotesCache",
                boardId -> {
                    PropertySet propertySet = getPropertySet(boardId);
                    // the property may not have been stored for this board yet
                    if (propertySet.exists(AUTO_SHOW_VOTES_KEY)) {
                        return Option.option(propertySet.getBoolean(AUTO_SHOW_VOTES_KEY));
                    } else {
                        return Option.none();
                    }
                });
        this.voteValuesCache = cacheManager.getCache(BoardSettingsService.class.getName() + ".voteValuesCache",
                boardId -> {
                    // read from the current property set, falling back to the legacy one when nothing is stored there
                    String voteValues = getPropertySet(boardId).getText(VOTE_VALUES_KEY);
                    // Falls back only when the current set has no text. A value found in the
                    // legacy set is cached but is never copied into the current set.
                    if (voteValues == null) {
                        voteValues = getLegacyVoteValuesPropertySet(boardId).getText(VOTE_VALUES_KEY);
                    }
                    return Option.option(voteValues);
                });

        this.fieldValuesCache = cacheManager.getCache(BoardSettingsService.class.getName() + ".fieldValuesCache",
                boardId -> {
                    String fieldValues = getPropertySet(boardId).getText(FIELDS_IDS_KEY);
                    return Option.option(fieldValues);
                });

        this.sizingTechniqueCache = cacheManager.getCache(BoardSettingsService.class.getName() + ".sizingTechniqueCache",
                boardId -> {
                    String sizingTechnique = getPropertySet(boardId).getText(SIZING_TECHNIQUE_KEY);
                    return Option.option(sizingTechnique);
                });
    }

    /**
     * A board never configured gets true. Unlike the other getters, a failure in the loader is not
     * caught here and reaches the caller.
     */
    public boolean isAutoShowVotes(long boardId) {
        return isAutoShowVotesCache.get(boardId).getOrElse(AUTO_SHOW_VOTES_DEFAULT_VALUE);
    }

    /**
     * The order is check, then write, then evict. Evicting after the write means the next
     * isAutoShowVotes call reloads the new value rather than the previously cached one.
     */
    public void setAutoShowVotes(long boardId, boolean newValue) throws PermissionException {
        ApplicationUser user = jiraAuthenticationContext.getUser();
        // getDirectoryUser converts the Jira user into the crowd User type that canEditBoard
        // takes.
        if (! agileEstimatesPermissionService.canEditBoard(user.getDirectoryUser(), boardId)) {
            throw new PermissionException("User " + user.getName() + " cannot edit board " + boardId);
        }
        getPropertySet(boardId).setBoolean(AUTO_SHOW_VOTES_KEY, newValue);
        isAutoShowVotesCache.remove(boardId);
    }

    public String getVoteValues(long boardId) {
        try {
            // getOrElse covers a board with nothing stored in either property set, and the catch
            // covers failures during loading. Both cases return the default list.
            return voteValuesCache.get(boardId).getOrElse(getDefVoteValues());
        } catch(Exception e) {
            log.warn("An Error occurred while trying to access a propertySet", e);
            return getDefVoteValues();
        }
    }


    public void setVoteValues(long boardId, String voteValues) throws PermissionException {
        ApplicationUser user = jiraAuthenticationContext.getUser();
        if (!agileEstimatesPermissionService.canEditBoard(user.getDirectoryUser(), boardId)) {
            throw new PermissionException("User " + user.getName() + " cannot edit board " + boardId);
        }

        getPropertySet(boardId).setText(VOTE_VALUES_KEY, voteValues);
        voteValuesCache.remove(boardId);
    }

    private String getDefVoteValues() {
        return DEF_VOTE_VALUES;
    }

    /**
     * Each call asks PropertySetManager for an ofbiz property set scoped to the
     * agileEstimatesBoardSettings entity and this board id, so each board reads and writes its own
     * keys.
     */
    private PropertySet getPropertySet(Long boardId) {
        return PropertySetManager.getInstance("ofbiz", ImmutableMap.builder()
                .put("delegator.name", "default")
                .put("entityName", "agileEstimatesBoardSettings")
                .put("entityId", boardId)
                .build());
    }

    /**
     * Legacy property set from which vote values are read when the board settings property set has none.
     */
    @Deprecated
    private PropertySet getLegacyVoteValuesPropertySet(Long boardId) {
        // Same lookup as getPropertySet but under the voteValues entity name. Vote values are only
        // ever read from it, never written.
        return PropertySetManager.getInstance("ofbiz", ImmutableMap.builder()
                .put("delegator.name", "default")
                .put("entityName", "voteValues")
                .put("entityId", boardId)
                .build());
    }

    /**
     * The ids are stored as one comma-joined string, for example ["description", "summary"]
     * becomes "description,summary". The board's cache entry is evicted after the write.
     */
    public void setFieldsIds(Long boardId, List<String> fieldsIds) throws PermissionException {
        ApplicationUser user = jiraAuthenticationContext.getUser();
        if (!agileEstimatesPermissionService.canEditBoard(user.getDirectoryUser(), boardId)) {
            throw new PermissionException("User " + user.getName() + " cannot edit board " + boardId);
        }
        getPropertySet(boardId).setText(FIELDS_IDS_KEY, StringUtils.join(fieldsIds, ","));
        fieldValuesCache.remove(boardId);
    }

    /**
     * Returns the raw comma-joined string, not a list. It yields "description" when nothing is
     * stored or loading fails.
     */
    public String getFieldsIds(long boardId) {
        try {
            return fieldValuesCache.get(boardId).getOrElse(DEF_FIELD_IDS);
        } catch(Exception e) {
            log.warn("An Error occurred while trying to access a propertySet", e);
            return DEF_FIELD_IDS;
        }
    }

    /**
     * Stores the value exactly as given, without checking it. Uses the same edit-permission guard
     * and evict-after-write order as the other setters.
     */
    public void setSizingTechnique(Long boardId, String sizingTechnique) throws PermissionException {
        ApplicationUser user = jiraAuthenticationContext.getUser();
        if (!agileEstimatesPermissionService.canEditBoard(user.getDirectoryUser(), boardId)) {
            throw new PermissionException("User " + user.getName() + " cannot edit board " + boardId);
        }

        getPropertySet(boardId).setText(SIZING_TECHNIQUE_KEY, sizingTechnique);
        sizingTechniqueCache.remove(boardId);
    }

    /**
     * Falls back to "custom" both when no technique is stored and when loading throws.
     */
    public String getSizingTechnique(long boardId) {
        try {
            return sizingTechniqueCache.get(boardId).getOrElse("custom");
        } catch(Exception e) {
            log.warn("An Error occurred while trying to access a propertySet", e);
            return "custom";
        }
    }
}
