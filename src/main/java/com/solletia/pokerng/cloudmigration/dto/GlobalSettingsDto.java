package com.solletia.pokerng.cloudmigration.dto;

import lombok.Data;

@Data
public class GlobalSettingsDto {

    /**
     * MigrationSerializer reads fields only, so the property is written as "isGoogleAnalyticsEnabled".
     */
    private final boolean isGoogleAnalyticsEnabled;

    public GlobalSettingsDto(boolean isAnalyticsEnabled) {
        this.isGoogleAnalyticsEnabled = isAnalyticsEnabled;
    }

}
