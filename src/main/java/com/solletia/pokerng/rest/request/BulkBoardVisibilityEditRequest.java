/*
 * JSON body that applies one visibility flag to several boards listed by id. The constructor takes
 * the ids first and the flag second, the reverse of the field order.
 */
package com.solletia.pokerng.rest.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.List;

@JsonAutoDetect
public class BulkBoardVisibilityEditRequest {
    private boolean visible;
    private List<Long> boardIds;

    public boolean isVisible() {
        return visible;
    }

    public List<Long> getBoardIds() {
        return boardIds;
    }

    public BulkBoardVisibilityEditRequest() {
    }

    public BulkBoardVisibilityEditRequest(List<Long> boardIds, boolean visible) {
        this.visible = visible;
        this.boardIds = boardIds;
    }
}
