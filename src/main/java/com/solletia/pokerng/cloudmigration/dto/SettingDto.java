/*
 * Immutable settings record built through the Lombok builder; when Jackson serializes it, fields
 * that are null or empty, such as an empty votes list, are left out of the JSON.
 */
package com.solletia.pokerng.cloudmigration.dto;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public class SettingDto {
    private final ModeratorDto moderator;
    private final String jql;
    private final String estimationFieldId;
    private final String resultSuggestion;
    private final List<String> referenceIssueKeys;
    private final List<String> votes;
    private final List<Integer> timers;
}
