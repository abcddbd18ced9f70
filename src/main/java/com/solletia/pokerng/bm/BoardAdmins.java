/*
 * Immutable pair of a board admin's key and admin type, exposed through public final fields and
 * getters for JSON.
 */
package com.solletia.pokerng.bm;

import com.atlassian.greenhopper.model.rapid.BoardAdmin;
import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect
public class BoardAdmins {
    public final String key;
    public final BoardAdmin.Type type;

    public String getKey() {
        return key;
    }

    public BoardAdmin.Type getType() {
        return type;
    }

    public BoardAdmins(String key, BoardAdmin.Type type) {
        this.key = key;
        this.type = type;
    }
}
