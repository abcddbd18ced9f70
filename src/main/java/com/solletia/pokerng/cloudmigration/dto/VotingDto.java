/*
 * Value holder for one issue id, with Lombok-generated constructor, getter, equals and hashCode.
 */
package com.solletia.pokerng.cloudmigration.dto;

import lombok.Data;

@Data
public class VotingDto {
  private final String issueId;
}
