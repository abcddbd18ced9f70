// Stand-in for the Jira host API (see README).
package org.ofbiz.core.entity.jdbc;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import org.ofbiz.core.entity.GenericEntityException;
import standin.Host;
public class SQLProcessor {
    private final String helperName;
    private Connection connection;
    private Statement statement;
    public SQLProcessor(String helperName) {
        this.helperName = helperName;
    }
    public ResultSet executeQuery(String sql) throws GenericEntityException {
        try {
            // The helper name plays no part in connecting: every processor draws from the host's
            // one data source, whereas ofbiz resolves the connection through the helper name.
            if (connection == null) {
                connection = Host.dataSource().getConnection();
            }
            if (statement != null) {
                statement.close();
            }
            statement = connection.createStatement();
            return statement.executeQuery(sql);
        } catch (SQLException e) {
            throw new GenericEntityException("SQL error on " + helperName + " while executing: " + sql, e);
        }
    }
    public void close() throws GenericEntityException {
        SQLException failure = null;
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException e) {
                failure = e;
            }
            statement = null;
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                if (failure == null) {
                    failure = e;
                }
            }
            connection = null;
        }
        if (failure != null) {
            throw new GenericEntityException("Cannot close the SQL processor of " + helperName, failure);
        }
    }
}
