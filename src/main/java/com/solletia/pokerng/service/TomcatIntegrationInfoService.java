/*
 * Holds two in-memory flags, false at start, recording whether a check has run and whether it
 * failed; nothing synchronizes or persists them.
 */
package com.solletia.pokerng.service;

import org.springframework.stereotype.Component;

@Component
public class TomcatIntegrationInfoService {
    private boolean hasChecked = false;
    private boolean isFailed = false;

    public boolean hasChecked() {
        return hasChecked;
    }

    public void setChecked(boolean hasChecked) {
        this.hasChecked = hasChecked;
    }

    public boolean isFailed() {
        return isFailed;
    }

    public void setFailed(boolean hasFailed) {
        isFailed = hasFailed;
    }
}
