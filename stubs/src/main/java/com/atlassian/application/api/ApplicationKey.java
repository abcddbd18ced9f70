// Stand-in for the Jira host API (see README).
package com.atlassian.application.api;
public final class ApplicationKey {
    private final String key;
    private ApplicationKey(String key) {
        this.key = key;
    }
    public static ApplicationKey valueOf(String key) {
        // Only blank keys fail here; the library's valueOf also rejects keys failing its format
        // check.
        if (key == null || key.trim().isEmpty()) {
            throw new IllegalArgumentException("An application key must not be empty");
        }
        return new ApplicationKey(key.trim());
    }
    @Override
    public String toString() {
        return key;
    }
    @Override
    public boolean equals(Object other) {
        return other instanceof ApplicationKey && ((ApplicationKey) other).key.equals(key);
    }
    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
