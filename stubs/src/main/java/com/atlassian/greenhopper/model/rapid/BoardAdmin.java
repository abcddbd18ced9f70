// Stand-in for the Jira host API (see README).
package com.atlassian.greenhopper.model.rapid;
public class BoardAdmin {
    private final String key;
    private final Type type;
    public BoardAdmin(String key, Type type) {
        this.key = key;
        this.type = type;
    }
    public String getKey() {
        return key;
    }
    public Type getType() {
        return type;
    }
    public enum Type {
        USER, GROUP
    }
}
