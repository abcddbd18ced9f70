/*
 * Adds the URL flag only when the app's License reports itself valid, so the gated resource is
 * included only while the license is valid.
 */
package com.solletia.pokerng.conditions.urlreading;

import com.solletia.pokerng.license.License;

public class LicenseValidCondition extends SimpleUrlReadingCondition {
    private final License license;

    public LicenseValidCondition(License license) {
        this.license = license;
    }

    @Override
    protected boolean isConditionTrue() {
        return license.isValid();
    }

    @Override
    protected String queryKey() {
        return "csp_" + this.getClass().getSimpleName();
    }
}
