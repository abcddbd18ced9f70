/*
 * Builds the per-issue estimates and comments for a session's last round, keyed by cloud issue id.
 * The round's server issue ids and user keys are first translated in batch lookups through the
 * mapping context. Each mapped issue starts with empty maps and inScope set to true. Then each
 * vote whose issue and user both have cloud counterparts adds its estimate and its non-empty
 * comment under the cloud user key. Unmapped issues and users are left out.
 */
package com.solletia.pokerng.cloudmigration.provider;

import com.solletia.pokerng.ao.entity.IssueVoteEntity;
import com.solletia.pokerng.ao.entity.SessionRoundEntity;
import com.solletia.pokerng.cloudmigration.dto.IssueDto;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class IssueDtoProvider {
    private final static Logger log = LoggerFactory.getLogger(IssueDtoProvider.class);

    /**
     * A null round yields an empty, immutable map.
     */
    public Map<String, IssueDto> createIssuesMap(MappingContext mappingContext, SessionRoundEntity lastSessionRoundEntity) {
        if (lastSessionRoundEntity == null) {
            return Collections.emptyMap();
        }
        Map<String, String> userKeyMappings = getUserKeyMappings(mappingContext, lastSessionRoundEntity);
        Map<String, String> issueIdMappings = getIssueIdMappings(mappingContext, lastSessionRoundEntity);
        // Issue ids come from both the round's id list and its votes, so an issue nobody voted on
        // still gets a default entry; Collectors.toMap throws IllegalStateException if two server
        // issues map to the same cloud id.
        Map<String, IssueDto> result = issueIdMappings.values().stream().filter(Objects::nonNull).collect(Collectors.toMap(Function.identity(), cloudIssueId -> buildDefaultIssueDto()));

        for (IssueVoteEntity issueVoteEntity : lastSessionRoundEntity.getIssueVoteEntities()) {
            String cloudIssueId = issueIdMappings.get(issueVoteEntity.getIssueId().toString());
            String cloudUserKey = userKeyMappings.get(issueVoteEntity.getUserKey());
            // result.get cannot return null here, because every mapped cloud issue id, including
            // those taken from votes, was seeded above.
            if (cloudIssueId != null && cloudUserKey != null) {
                fillIssueDto(result.get(cloudIssueId), cloudUserKey, issueVoteEntity);
            }
        }

        return result;
    }

    private Map<String, String> getUserKeyMappings(MappingContext mappingContext, SessionRoundEntity sessionRoundEntity) {
        Set<String> userKeys = Arrays.stream(sessionRoundEntity.getIssueVoteEntities())
                .map(IssueVoteEntity::getUserKey)
                .collect(Collectors.toSet());
        return mappingContext.getMappings(MappingContext.Type.USER_USER_KEY, userKeys);
    }

    private Map<String, String> getIssueIdMappings(MappingContext mappingContext, SessionRoundEntity sessionRoundEntity) {
        Set<String> issueIds = Stream.concat(getIssueIdsList(sessionRoundEntity).stream(),
                        Arrays.stream(sessionRoundEntity.getIssueVoteEntities())
                                .map(IssueVoteEntity::getIssueId)
                                .map(Objects::toString))
                .collect(Collectors.toSet());
        return mappingContext.getMappings(MappingContext.Type.ISSUE, issueIds);
    }

    private List<String> getIssueIdsList(SessionRoundEntity lastSessionRoundEntity) {
        // A null list gives no ids; the split neither trims nor drops pieces, so "12,34" gives
        // ["12", "34"] and "12, 34" gives ["12", " 34"].
        return Optional.ofNullable(lastSessionRoundEntity.getIssueIds())
                .map(s -> s.split(","))
                .map(Arrays::asList)
                .orElse(Collections.emptyList());
    }

    private IssueDto buildDefaultIssueDto() {
        return IssueDto.builder()
                .estimates(new HashMap<>())
                .comments(new HashMap<>())
                .inScope(true)
                .build();
    }

    private void fillIssueDto(IssueDto issueDto, String cloudUserKey, IssueVoteEntity issueVoteEntity) {
        // A later vote by the same user on the same issue overwrites the earlier estimate, and a
        // null vote or an empty comment adds nothing.
        if (issueVoteEntity.getVote() != null) {
            issueDto.getEstimates().put(cloudUserKey, issueVoteEntity.getVote());
        }
        if (issueVoteEntity.getComment() != null && !issueVoteEntity.getComment().isEmpty()) {
            issueDto.getComments().put(cloudUserKey, issueVoteEntity.getComment());
        }
    }
}
