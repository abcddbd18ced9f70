/*
 * Holds one page of BoardVisibility entries with paging values, built through the Lombok builder;
 * equality and toString cover all four fields.
 */
package com.solletia.pokerng.rest.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.solletia.pokerng.bm.BoardVisibility;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import java.util.List;

@Getter
@EqualsAndHashCode
@ToString
@Builder
@JsonAutoDetect
public class BoardVisibilityPaginated {
    public final List<BoardVisibility> boards;
    /**
     * A boxed Long, so it can be null, unlike the int counts.
     */
    public final Long startAt;
    public final int maxResults;
    public final int total;
}
