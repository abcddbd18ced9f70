// Stand-in for the Jira host API (see README).
package com.atlassian.jira.util.system;
public class VersionNumber {
    private final int[] parts;
    public VersionNumber(String version) {
        if (version == null) {
            throw new IllegalArgumentException("version must not be null");
        }
        String[] pieces = version.trim().split("\\.");
        parts = new int[pieces.length];
        for (int i = 0; i < pieces.length; i++) {
            int end = 0;
            while (end < pieces[i].length() && Character.isDigit(pieces[i].charAt(end))) {
                end++;
            }
            parts[i] = end == 0 ? 0 : Integer.parseInt(pieces[i].substring(0, end));
        }
    }
    public boolean isGreaterThanOrEquals(VersionNumber other) {
        int length = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < length; i++) {
            int mine = i < parts.length ? parts[i] : 0;
            int theirs = i < other.parts.length ? other.parts[i] : 0;
            if (mine != theirs) {
                return mine > theirs;
            }
        }
        return true;
    }
}
