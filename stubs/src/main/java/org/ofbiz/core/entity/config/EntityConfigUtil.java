// Stand-in for the Jira host API (see README).
package org.ofbiz.core.entity.config;
public class EntityConfigUtil {
    private static final EntityConfigUtil INSTANCE = new EntityConfigUtil();
    private EntityConfigUtil() {
    }
    public static EntityConfigUtil getInstance() {
        return INSTANCE;
    }
    public DatasourceInfo getDatasourceInfo(String helperName) {
        // Any name, even one never configured, yields an instance here; ofbiz returns null for a
        // name it has no configuration for.
        return new DatasourceInfo(helperName);
    }
}
