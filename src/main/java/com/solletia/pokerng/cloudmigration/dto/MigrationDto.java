/*
 * Top-level migration payload assembled through its builder; NON_EMPTY inclusion leaves null
 * members and an empty board set out of the JSON.
 */
package com.solletia.pokerng.cloudmigration.dto;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import lombok.Builder;
import lombok.Data;

import java.util.Set;

@Data
@Builder
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public class MigrationDto {

    private final GlobalSettingsDto globalSettings;
    private final Set<BoardDto> boards;
    private final Integer skippedSessionCount;

}
