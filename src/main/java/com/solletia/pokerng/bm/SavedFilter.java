/*
 * Immutable id and name of a saved filter, exposed through public fields and getters for JSON.
 */
package com.solletia.pokerng.bm;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect
public class SavedFilter {
    public final long id;
    public final String name;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public SavedFilter(long id, String name) {
        this.id = id;
        this.name = name;
    }
}
