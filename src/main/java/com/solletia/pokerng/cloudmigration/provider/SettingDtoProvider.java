/*
 * Builds the settings section of a migrated session: moderator, estimation field, vote values,
 * timers, result suggestion and reference issues. User keys, custom field ids and issue ids are
 * translated to cloud ids through the MappingContext. A value with no mapping becomes null or is
 * dropped instead of failing the session. Timers and result suggestion are passed through from the
 * session unchanged.
 */
package com.solletia.pokerng.cloudmigration.provider;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.ApplicationUser;
import com.solletia.pokerng.ao.entity.ReferenceIssueEntity;
import com.solletia.pokerng.bm.session.Session;
import com.solletia.pokerng.cloudmigration.dto.ModeratorDto;
import com.solletia.pokerng.cloudmigration.dto.SettingDto;
import com.solletia.pokerng.service.BoardSettingsService;
import com.solletia.pokerng.service.GreenHopperUtilsService;
import com.solletia.pokerng.service.managers.ReferenceIssueManager;
import com.solletia.pokerng.service.vote.VoteValuesParser;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SettingDtoProvider {

    private static final Logger log = LoggerFactory.getLogger(SettingDtoProvider.class);

    /**
     * Custom field ids carry this prefix. It is stripped before the CUSTOM_FIELD lookup and put
     * back on the mapped id.
     */
    private static final String CUSTOM_FIELD_PREFIX = "customfield_";

    private final IssueManager issueManager;
    private final BoardSettingsService boardSettingsService;
    private final ReferenceIssueManager referenceIssueManager;
    private final GreenHopperUtilsService greenHopperUtilsService;

    @Autowired
    public SettingDtoProvider(IssueManager issueManager, 
                              BoardSettingsService boardSettingsService, 
                              ReferenceIssueManager referenceIssueManager,
                              GreenHopperUtilsService greenHopperUtilsService) {
        this.issueManager = issueManager;
        this.boardSettingsService = boardSettingsService;
        this.referenceIssueManager = referenceIssueManager;
        this.greenHopperUtilsService = greenHopperUtilsService;
    }

    /**
     * Each call runs its own lookups against the managers and the context; nothing is cached
     * between sessions.
     */
    public SettingDto provide(MappingContext context, Session session) {
        return SettingDto.builder()
                         .moderator(createModerator(context, session))
                         .estimationFieldId(toEstimationFieldId(context, session))
                         .votes(createVotes(session))
                         .timers(session.getTimers())
                         .resultSuggestion(session.getResultSuggestion())
                         .referenceIssueKeys(createReferenceIssueKeys(context, session))
                         .build();

    }

    /**
     * The source field depends on the session. An asynchronous session uses its own estimation
     * field. Any other session on a board the utils service reports as kanban uses the board's
     * field, and an unknown board type is treated as not kanban. All other sessions have no field.
     */
    protected String toEstimationFieldId(MappingContext context, Session session) {
        Optional<String> mayCustomFieldId;

        if (session.getMode() == Session.Mode.ASYNCHRONOUS) {
            mayCustomFieldId = Optional.ofNullable(session.getEstimationFieldId().getOrNull());
        } else if (greenHopperUtilsService.isKanban(session.getBoardId()).orElse(false)) {
            mayCustomFieldId = greenHopperUtilsService.getEstimationFieldId(session.getBoardId());
        } else {
            mayCustomFieldId = Optional.empty();
        }

        // Only prefixed ids are translated. For example, "customfield_10002" is looked up as
        // "10002"; a mapping to "20010" returns "customfield_20010", and no mapping returns null.
        // An id without the prefix is returned unchanged, and replace removes every occurrence of
        // the prefix, not only the leading one.
        if (mayCustomFieldId.isPresent() && mayCustomFieldId.get().startsWith(CUSTOM_FIELD_PREFIX)) {
            String customFieldId = mayCustomFieldId.get().replace(CUSTOM_FIELD_PREFIX, "");
            return context.getMapping(MappingContext.Type.CUSTOM_FIELD, customFieldId)
                          .map(id -> CUSTOM_FIELD_PREFIX + id)
                          .orElse(null);
        } else {
            return mayCustomFieldId.orElse(null);
        }
    }

    /**
     * For asynchronous sessions a moderator is set only when there is exactly one scrum master;
     * zero or several give none. Other modes use the legacy single scrum master when set, else the
     * list by the same rule. A ModeratorDto is always
     * returned, possibly holding a null key.
     */
    protected ModeratorDto createModerator(MappingContext context, Session session) {
        List<ApplicationUser> scrumMasters = session.getScrumMasters();
        Optional<String> mayUserKey;

        if (session.getMode() == Session.Mode.ASYNCHRONOUS || session.getScrumMaster().isEmpty()) {
            mayUserKey = scrumMasters.size() == 1 ? Optional.of(scrumMasters.get(0).getKey()) : Optional.empty();
        } else {
            mayUserKey = Optional.ofNullable(session.getScrumMaster().map(ApplicationUser::getKey).getOrNull());
        }

        // The lookup runs only when a key was chosen; a missing key and a key without a
        // USER_USER_KEY mapping both give a null cloud key.
        String cloudUserKey = mayUserKey.flatMap(userKey -> context.getMapping(MappingContext.Type.USER_USER_KEY, userKey))
                                        .orElse(null); // some moderator could be archived in jira, scrum master may be missing

        return new ModeratorDto(cloudUserKey);
    }

    /**
     * Returns cloud issue ids in the order the reference issues are stored, or null when none of
     * them can be mapped.
     */
    protected List<String> createReferenceIssueKeys(MappingContext context, Session session) {
        // Duplicate keys are removed before lookup, and keys of deleted issues are dropped. The
        // issue id, as a string, is what the ISSUE mapping is queried with.
        List<String> issueIds = Arrays.stream(referenceIssueManager.findReferenceIssuesForTeam(session.getSessionId()))
                                       .map(ReferenceIssueEntity::getIssueKey)
                                       .distinct()
                                       .map(issueManager::getIssueObject)
                                       .filter(Objects::nonNull)
                                       .map(Issue::getId)
                                       .map(Objects::toString)
                                       .collect(Collectors.toList());

        // The set is used only for the lookup. The output order still follows issueIds.
        Map<String, String> map = context.getMappings(MappingContext.Type.ISSUE, new HashSet<>(issueIds));

        // Keeps only the ids the ISSUE mapping knows and swaps each one for its cloud id.
        List<String> list = issueIds.stream()
                                     .filter(map::containsKey)
                                     .map(map::get)
                                     .collect(Collectors.toList());

        return list.isEmpty() ? null : list;
    }

    /**
     * Parses the board's vote values into name and value pairs. A pair whose name equals its value
     * is emitted as the value alone, and any other pair as "name=value". For example, "5"/"5"
     * gives "5", while "XL"/"13" gives "XL=13".
     */
    protected List<String> createVotes(Session session) {
        return VoteValuesParser.parse(boardSettingsService.getVoteValues(session.getBoardId()))
                               .stream()
                               .map(r -> r.name.equals(r.value) ? r.value : String.format("%s=%s", r.name, r.value))
                               .collect(Collectors.toList());
    }

}
