/*
 * Immutable moderator record; Lombok generates its constructor, getter, equals and hashCode.
 */
package com.solletia.pokerng.cloudmigration.dto;

import lombok.Data;

@Data
public class ModeratorDto {
    private final String cloudUserKey;
}
