/*
 * Immutable participant record; observer is a boxed Boolean, so it may be null.
 */
package com.solletia.pokerng.cloudmigration.dto;

import lombok.Data;

@Data
public class ParticipantDto {
    private final String cloudUserKey;
    private final Boolean observer;
}
