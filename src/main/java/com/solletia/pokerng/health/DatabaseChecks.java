/*
 * Runs the MySQL encoding check once, when Spring finishes building this bean, and caches the
 * result. Later health checks read the cached flag and error text instead of querying the database
 * again. A settings switch can make the bean report healthy whatever the stored result.
 */
package com.solletia.pokerng.health;

import com.solletia.pokerng.util.AgileEstimatesSettings;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DatabaseChecks implements InitializingBean {

    private boolean databaseIsHealthy;
    private String errors;

    private final AgileEstimatesSettings agileEstimatesSettings;

    @Autowired
    public DatabaseChecks(AgileEstimatesSettings agileEstimatesSettings) {
        this.agileEstimatesSettings = agileEstimatesSettings;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        MysqlEncodingCheck mysqlEncodingCheck = new MysqlEncodingCheck();
        // fold maps a left, which is an error message, to false after storing the message in
        // errors. It maps any right, including the non-MySQL case, to true, so errors stays null
        // while healthy.
        databaseIsHealthy = mysqlEncodingCheck.checkDb().fold(error -> {
            errors = error;
            return false;
        }, (right) -> true);
    }

    public boolean isDatabaseIsHealthy() {
        // The setting is read on every call, so changing it takes effect without rerunning the
        // check.
        if (agileEstimatesSettings.isDbCheckDisabled()) {
            return true;
        }
        return databaseIsHealthy;
    }

    public String getErrors() {
        return errors;
    }
}
