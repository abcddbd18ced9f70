// Stand-in for the Jira host API (see README).
package org.ofbiz.core.entity.config;
import java.sql.Connection;
import java.sql.SQLException;
import org.ofbiz.core.entity.jdbc.dbtype.DatabaseType;
import standin.Host;
public class DatasourceInfo {
    private final String helperName;
    DatasourceInfo(String helperName) {
        this.helperName = helperName;
    }
    public DatabaseType getDatabaseTypeFromJDBCConnection() {
        // Reads the host's one data source whatever helper name was given, whereas ofbiz uses the
        // datasource configured under that name.
        try (Connection connection = Host.dataSource().getConnection()) {
            String product = connection.getMetaData().getDatabaseProductName();
            String lower = product == null ? "" : product.toLowerCase(java.util.Locale.ROOT);
            if (lower.contains("mysql") || lower.contains("mariadb")) {
                return new DatabaseType("MySQL");
            }
            if (lower.contains("postgresql")) {
                return new DatabaseType("PostgreSQL");
            }
            if (lower.contains("hsql")) {
                return new DatabaseType("HSQL");
            }
            return new DatabaseType(product);
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read the database type of datasource " + helperName, e);
        }
    }
}
