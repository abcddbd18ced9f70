/*
 * Tells the front end whether the app license is valid and whether the current user is a system
 * administrator. It calls the same License and permission-service methods as LicenseValidCondition
 * and IsSysAdminCondition, but sends the answers as JSON data on each write instead of as URL
 * flags.
 */
package com.solletia.pokerng.data;

import com.google.common.collect.ImmutableMap;
import com.solletia.pokerng.license.License;
import com.solletia.pokerng.service.AgileEstimatesPermissionService;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseDataProvider extends SafeDataProvider {

    private static final Logger log = LoggerFactory.getLogger(LicenseDataProvider.class);
    private final License license;
    private final AgileEstimatesPermissionService agileEstimatesPermissionService;

    @Override
    ImmutableMap<String, ? extends Serializable> provideData() {
        return ImmutableMap.of(
                "isValid", license.isValid(),
                "isSysAdmin", agileEstimatesPermissionService.isCurrentUserSysAdmin()
        );
    }

    public LicenseDataProvider(License license, AgileEstimatesPermissionService agileEstimatesPermissionService) {
        this.license = license;
        this.agileEstimatesPermissionService = agileEstimatesPermissionService;
    }
}
