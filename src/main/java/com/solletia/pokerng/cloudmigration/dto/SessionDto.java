/*
 * Describes one session for the migration JSON, assembled through its builder; NON_EMPTY inclusion
 * drops null fields and empty maps from the output.
 */
package com.solletia.pokerng.cloudmigration.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import lombok.Builder;
import lombok.Data;

import java.util.Map;

@Data
@Builder
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public class SessionDto {

    public static final String ASYNC = "async";
    public static final String ASYNC_FINISHED = "async-finished";
    public static final String INTERACTIVE = "interactive";
    public static final String INTERACTIVE_FINISHED = "interactive-finished";

    public static final String PUBLIC = "public";
    public static final String PRIVATE = "private";

    @JsonIgnore
    private long serverBoardId;

    private long serverSessionId;
    private String name;
    private VotingDto voting;
    private String type;
    /**
     * Boxed, so an unset creation time stays null and is omitted.
     */
    private Long createdAt;
    private String access;
    private StatusDto status;

    private Map<String, ParticipantDto> participants;
    private SettingDto settings;

    private Map<String, IssueDto> issues;

}
