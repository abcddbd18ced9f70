// Stand-in for the Jira host API (see README).
package org.ofbiz.core.entity.jdbc.dbtype;
public class DatabaseType {
    private final String name;
    public DatabaseType(String name) {
        this.name = name;
    }
    public String getName() {
        return name;
    }
}
