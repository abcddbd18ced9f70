package com.solletia.pokerng.cloudmigration.dto;

import lombok.Data;

@Data
public class GlobalSettingsDto {

    /**
     * Lombok's getter keeps this name, so Jackson writes the property as "googleAnalyticsEnabled".
     */
    private final boolean isGoogleAnalyticsEnabled;

    public GlobalSettingsDto(boolean isAnalyticsEnabled) {
        this.isGoogleAnalyticsEnabled = isAnalyticsEnabled;
    }

}
