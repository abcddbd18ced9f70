package com.solletia.pokerng.cloudmigration.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Builder;
import lombok.Data;

import java.util.Map;

@Data
@Builder
public class IssueDto {

    @JsonIgnore
    private final String cloudIssueId;

    private final boolean inScope;
    private final boolean estimationSaved;
    /**
     * MigrationSerializer reads fields only, so this property is written as "isOver".
     */
    private final boolean isOver;

    private final Map<String, String> estimates;
    private final Map<String, String> comments;

}
