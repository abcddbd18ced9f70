/*
 * JSON body with a single flag saying whether one board should be visible. The flag is false
 * unless set.
 */
package com.solletia.pokerng.rest.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect
public class BoardVisibilityEditRequest {
    private boolean visible;

    public boolean isVisible() {
        return visible;
    }

    public BoardVisibilityEditRequest() {
    }

    public BoardVisibilityEditRequest(boolean visible) {
        this.visible = visible;
    }
}
