/*
 * Turns the cached database verdict into a failure. check() throws HealthCheckFailed with the
 * stored error text whenever the database is reported unhealthy, so callers can guard their work
 * with a single call.
 */
package com.solletia.pokerng.health;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HealthChecksService {

    private final DatabaseChecks databaseChecks;

    @Autowired
    public HealthChecksService(DatabaseChecks databaseChecks) {
        this.databaseChecks = databaseChecks;
    }

    public void check() {
        if (!databaseChecks.isDatabaseIsHealthy()) {
            throw new HealthCheckFailed("Agile poker encountered database issues, please try again. If problem persists contact support@vendor.example. "
                    + "Errors: " + databaseChecks.getErrors());
        }
    }
}
