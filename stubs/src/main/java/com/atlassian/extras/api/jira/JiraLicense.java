// Stand-in for the Jira host API (see README).
package com.atlassian.extras.api.jira;
import com.atlassian.extras.api.LicenseType;
import com.atlassian.extras.api.Product;
import java.util.Date;
public interface JiraLicense {
    Date getPurchaseDate();
    Date getExpiryDate();
    Date getMaintenanceExpiryDate();
    String getSupportEntitlementNumber();
    boolean isUnlimitedNumberOfUsers();
    int getMaximumNumberOfUsers();
    LicenseType getLicenseType();
    Product getProduct();
}
