// Stand-in for the Jira host API (see README).
package com.atlassian.migration.app;
public enum AccessScope {
    APP_DATA_OTHER, PRODUCT_DATA_OTHER, MIGRATION_TRACING_IDENTITY, MIGRATION_TRACING_PRODUCT
}
