/*
 * Copies the analytics-enabled flag from the plugin settings into the global settings DTO, which
 * is the only value this provider passes on.
 */
package com.solletia.pokerng.cloudmigration.provider;

import com.solletia.pokerng.cloudmigration.dto.GlobalSettingsDto;
import com.solletia.pokerng.util.AgileEstimatesSettings;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GlobalSettingsDtoProvider {
    private final AgileEstimatesSettings agileEstimatesSettings;

    @Autowired
    public GlobalSettingsDtoProvider(AgileEstimatesSettings agileEstimatesSettings) {
        this.agileEstimatesSettings = agileEstimatesSettings;
    }

    public GlobalSettingsDto provide() {
        // The flag is read on each call, so the DTO reflects the settings as they are when the
        // migration payload is built.
        boolean isAnalyticsEnabled = agileEstimatesSettings.isAnalyticsEnabled();
        return new GlobalSettingsDto(isAnalyticsEnabled);
    }
}
