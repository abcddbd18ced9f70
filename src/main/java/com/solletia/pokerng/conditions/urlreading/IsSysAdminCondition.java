/*
 * Adds the URL flag when the permission service reports the current user as a system
 * administrator, so only those users get the gated web resource.
 */
package com.solletia.pokerng.conditions.urlreading;

import com.solletia.pokerng.service.AgileEstimatesPermissionService;

public class IsSysAdminCondition extends SimpleUrlReadingCondition {
    private final AgileEstimatesPermissionService agileEstimatesPermissionService;

    public IsSysAdminCondition(AgileEstimatesPermissionService agileEstimatesPermissionService) {
        this.agileEstimatesPermissionService = agileEstimatesPermissionService;
    }

    /**
     * Runs when the URL is built, so the result depends on whichever user is current at that
     * moment.
     */
    @Override
    protected boolean isConditionTrue() {
        return agileEstimatesPermissionService.isCurrentUserSysAdmin();
    }

    @Override
    protected String queryKey() {
        return "csp_" + this.getClass().getSimpleName();
    }
}
