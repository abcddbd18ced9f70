// Stand-in for the Jira host API (see README).
package com.atlassian.greenhopper.model.rapid;
public class RapidView {
    private final Long id;
    private final String name;
    private final Type type;
    private final Long savedFilterId;
    public RapidView(Long id, String name, Type type, Long savedFilterId) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.savedFilterId = savedFilterId;
    }
    public Long getId() {
        return id;
    }
    public String getName() {
        return name;
    }
    public Type getType() {
        return type;
    }
    public Long getSavedFilterId() {
        return savedFilterId;
    }
    public static Builder builder() {
        return new Builder();
    }
    public enum Type {
        SCRUM, KANBAN
    }
    public static class Builder {
        private Long id;
        private Builder() {
        }
        public Builder id(Long id) {
            this.id = id;
            return this;
        }
        public RapidView build() {
            // Only the id is kept; GreenHopper's builder also sets name, type and filter id.
            return new RapidView(id, null, null, null);
        }
    }
}
