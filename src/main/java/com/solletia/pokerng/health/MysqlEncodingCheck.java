/*
 * Finds out whether the database behind Jira's Issue entity is MySQL and, if so, whether its
 * character-set variables are UTF-based. The datasource name comes from the entity helper, the
 * database type is looked up for that datasource, and only MySQL leads to a query. Results are
 * returned as Either: right carries an informational message and left an error message. A failed
 * query becomes a left instead of being thrown.
 */
package com.solletia.pokerng.health;

import com.atlassian.jira.component.ComponentAccessor;

import io.atlassian.fugue.Either;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.config.EntityConfigUtil;
import org.ofbiz.core.entity.jdbc.SQLProcessor;
import org.ofbiz.core.entity.jdbc.dbtype.DatabaseType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MysqlEncodingCheck {
    private final static Logger log = LoggerFactory.getLogger(MysqlEncodingCheck.class);

    /**
     * A database that is not MySQL gets a right, so callers treat it as passing.
     */
    public Either<String, String> checkDb() {
        String databaseConnectionName = getDatabaseConnectionName();
        String databaseTypeName = getDbTypeName(databaseConnectionName);
        if (isMySql(databaseTypeName)) {
            return verifyConnectionEncodingIsUTF(databaseConnectionName);
        }
        return Either.right("Not a MySQL");
    }

    private Either<String, String> verifyConnectionEncodingIsUTF(String databaseConnectionName) {
        log.info("MySQL db detected -> verifying encoding");
        // The type witness gives both fold branches the same Either<String, String> type. A query
        // exception becomes a left holding the exception's message.
        return fetchConnectionParameters(databaseConnectionName)
                .<Either<String, String>>fold(error -> Either.left("Error checking MySQL encoding: " + error.getMessage()), mysqlParams -> checkEncoding(mysqlParams));
    }

    private Either<String, String> checkEncoding(Map<String, String> mysqlParams) {
        // A variable missing from the map reads as null, and isEncodingOk counts null as a
        // failure.
        String discoveredServerEncoding = mysqlParams.get("character_set_server");
        String discoveredClientEncoding = mysqlParams.get("character_set_client");
        String discoveredConnectionEncoding = mysqlParams.get("character_set_connection");
        if (isEncodingOk(discoveredServerEncoding, discoveredClientEncoding, discoveredConnectionEncoding)) {
            log.info("Db connection character encoding is ok.");
            return Either.right("Db connection character encoding is ok.");
        } else {
            String errorMessage = "Invalid db connection character encoding discovered! ";
            errorMessage += "Jira and Agile Poker requires database with utf8 CHARACTER SET, running it with misconfigured database might lead to data corruption." +
                    "Please see https://confluence.atlassian.com/adminjiraserver/connecting-jira-applications-to-mysql-5-7-966063305.html and " +
                    "https://confluence.atlassian.com/confkb/characters-appear-as-question-marks-using-mysql-204051027.html. " +
                    "Jira Administrator can disable this check in Agile Poker Settings.";
            return Either.left(errorMessage);
        }
    }

    /**
     * try-with-resources closes the result set and then the processor, in reverse order of
     * opening, even when the query throws.
     */
    private Either<Exception, Map<String, String>> fetchConnectionParameters(String databaseConnectionName) {
        try (ClosableSQLProcessor proc = new ClosableSQLProcessor(databaseConnectionName)) {
            Map<String, String> connectionParameters = new HashMap<>();
            // In LIKE an underscore is a single-character wildcard, so the escaped underscores
            // limit the match to names that literally start with character_set_, such as
            // character_set_server, character_set_client and character_set_connection.
            try (ResultSet rs = proc.executeQuery("SHOW VARIABLES LIKE 'character\\_set\\_%';")) {
                while (rs.next()) {
                    String varName = rs.getString("Variable_name");
                    String value = rs.getString("Value");
                    // If a variable name appears twice, the later row overwrites the earlier one
                    // in the map.
                    connectionParameters.put(varName, value);
                    log.debug("var:{} val:{}", varName, value);
                }
            }
            return Either.right(connectionParameters);
        } catch (GenericEntityException | SQLException e) {
            log.error("Error checking mySQL encoding", e);
            return Either.left(e);
        }
    }

    private boolean isMySql(String databaseTypeName) {
        // The match is exact and case-sensitive. Any other type name takes the non-MySQL path.
        return "MySQL".equals(databaseTypeName);
    }

    private String getDbTypeName(String databaseConnectionName) {
        DatabaseType databaseType = EntityConfigUtil.getInstance().getDatasourceInfo(databaseConnectionName).getDatabaseTypeFromJDBCConnection();
        return databaseType.getName();
    }

    private String getDatabaseConnectionName() {
        // The helper configured for the Issue entity picks the datasource, so the check targets
        // the database that holds issue data.
        return ComponentAccessor.getOfBizDelegator().getDelegatorInterface().getEntityHelperName("Issue");
    }

    private boolean isEncodingOk(String discoveredServerEncoding, String discoveredClientEncoding, String discoveredConnectionEncoding) {
        // All three values must be present and contain "utf". Only the server value is lowercased
        // first, so "UTF8" passes for the server but is compared as-is for client and connection.
        // Example: server "utf8mb4", client "utf8" and connection "utf8mb3" pass, while client
        // "latin1" fails.
        return discoveredServerEncoding != null && discoveredServerEncoding.toLowerCase().contains("utf") &&
                discoveredClientEncoding != null && discoveredClientEncoding.contains("utf") &&
                discoveredConnectionEncoding != null && discoveredConnectionEncoding.contains("utf");
    }

    //SQLProcessor needs cleaning up
    private class ClosableSQLProcessor extends SQLProcessor implements AutoCloseable {
        /**
         * Adding AutoCloseable lets the try-with-resources in fetchConnectionParameters call
         * SQLProcessor's close method. The helper name selects the datasource.
         */
        public ClosableSQLProcessor(String helperName) {
            super(helperName);
        }
    }

}
