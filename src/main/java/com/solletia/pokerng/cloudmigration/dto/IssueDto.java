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
     * The getter is isOver(), so Jackson writes this property as "over".
     */
    private final boolean isOver;

    private final Map<String, String> estimates;
    private final Map<String, String> comments;

}
