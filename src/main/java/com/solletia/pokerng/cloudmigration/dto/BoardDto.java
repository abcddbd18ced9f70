/*
 * Carries one board and its sessions into the migration JSON, where Jackson names the cloud id
 * "id" and omits the server id.
 */
package com.solletia.pokerng.cloudmigration.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.util.List;

@Data
public class BoardDto {

    @JsonProperty("id")
    private final long cloudBoardId;

    @JsonIgnore
    private final long serverBoardId;

    private final List<SessionDto> sessions;

}
