/*
 * Immutable status pair; Lombok generates constructor, getters, equals, hashCode and toString.
 */
package com.solletia.pokerng.cloudmigration.dto;

import lombok.Data;

@Data
public class StatusDto {
    private final boolean inProgress;
    private final String mode;
}
