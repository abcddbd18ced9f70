// Stand-in for Jira: the platform services (plug-ins, settings, caches, build info, properties, Jira's own licence), see README.
package standin;

import com.atlassian.analytics.api.services.AnalyticsConfigService;
import com.atlassian.application.api.ApplicationKey;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.extras.api.LicenseType;
import com.atlassian.extras.api.Product;
import com.atlassian.extras.api.jira.JiraLicense;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.bc.license.JiraLicenseService;
import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.config.FeatureManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.properties.JiraProperties;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.license.LicensedApplications;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.user.UserHistoryManager;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginArtifact;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.module.ContainerAccessor;
import com.atlassian.plugin.module.ContainerManagedPlugin;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.opensymphony.module.propertyset.PropertySet;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.ofbiz.core.entity.DelegatorInterface;

public class Platform implements PluginAccessor, PluginSettingsFactory, CacheManager, ClusterManager, BuildUtilsInfo, FeatureManager,
        JiraProperties, ApplicationProperties, LoginUriProvider, JiraLicenseService, JiraLicenseManager, ApplicationRoleManager,
        OfBizDelegator, AnalyticsConfigService, UserHistoryManager {
    static final String SOFTWARE_PLUGIN = "com.pyxis.greenhopper.jira";
    static final String ANALYTICS_PLUGIN = "com.atlassian.analytics.analytics-client";
    private static final ApplicationKey SOFTWARE = ApplicationKey.valueOf("jira-software");
    private final Host host;
    private final Map<String, Cache<?, ?>> caches = new ConcurrentHashMap<>();

    Platform(Host host) {
        this.host = host;
    }

    /** The plug-in itself, and the Jira Software and analytics plug-ins with their beans from the host. */
    private class HostPlugin implements ContainerManagedPlugin, PluginArtifact {
        private final String key;

        HostPlugin(String key) {
            this.key = key;
        }

        @Override
        public PluginInformation getPluginInformation() {
            // The version is fixed at 1.0.0 for the plug-in and is the jiraVersion setting (8.20.0
            // by default) for the other two, not each plug-in's installed version.
            return new PluginInformation(key.equals(Descriptor.PLUGIN_KEY) ? "1.0.0" : host.setting("jiraVersion", "8.20.0"));
        }

        @Override
        public PluginArtifact getPluginArtifact() {
            return this;
        }

        @Override
        public String getName() {
            return key + ".jar";
        }

        @Override
        public ContainerAccessor getContainerAccessor() {
            return new ContainerAccessor() {
                @Override
                public <T> Collection<T> getBeansOfType(Class<T> type) {
                    return new ArrayList<>(host.hostContext.getBeansOfType(type).values());
                }
            };
        }
    }

    @Override
    public Plugin getPlugin(String key) {
        // Only these three keys name a plug-in; any other key gives null, even for plug-ins a real
        // Jira would have installed and enabled.
        return Arrays.asList(Descriptor.PLUGIN_KEY, SOFTWARE_PLUGIN, ANALYTICS_PLUGIN).contains(key) ? new HostPlugin(key) : null;
    }

    @Override
    public Plugin getEnabledPlugin(String key) {
        return getPlugin(key);
    }

    @Override
    public PluginSettings createGlobalSettings() {
        PropertySet set = DbPropertySet.of("PluginSettings", "global");
        return new PluginSettings() {
            @Override
            public Object get(String key) {
                return set.exists(key) ? set.getText(key) : null;
            }

            @Override
            public Object put(String key, Object value) {
                Object old = get(key);
                if (value == null) {
                    set.remove(key);
                } else {
                    // Every value is stored and returned as its toString() text, so a List or Map
                    // comes back as a String, whereas SAL's PluginSettings keeps lists, maps and
                    // properties and rejects other types.
                    set.setText(key, value.toString());
                }
                return old;
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader) {
        return (Cache<K, V>) caches.computeIfAbsent(name, n -> new Cache<K, V>() {
            private final Map<K, V> values = new ConcurrentHashMap<>();

            @Override
            public V get(K key) {
                return values.computeIfAbsent(key, loader::load);
            }

            @Override
            public void remove(K key) {
                values.remove(key);
            }
        });
    }

    @Override
    public boolean isClustered() {
        return host.flag("clustered");
    }

    @Override
    public int[] getVersionNumbers() {
        return Arrays.stream(getVersion().split("\\.")).mapToInt(Integer::parseInt).toArray();
    }

    @Override
    public String getVersion() {
        return host.setting("jiraVersion", "8.20.0");
    }

    /** Dark features: the setting host.darkFeatures, comma separated. */
    @Override
    public boolean isEnabled(String featureKey) {
        return Arrays.asList(host.setting("darkFeatures", "").split(",")).contains(featureKey);
    }

    @Override
    public boolean isDevMode() {
        return host.flag("devMode");
    }

    @Override
    public String getString(String key) {
        return "jira.baseurl".equals(key) ? host.baseUrl() : host.setting(key, null);
    }

    @Override
    public URI getLoginUri(URI returnUri) {
        return URI.create(host.baseUrl() + "/login.jsp?os_destination=" + Pages.encode(returnUri.toString()));
    }

    /** Jira's own licence: one Jira Software licence for 10 users. */
    @Override
    public Iterable<LicenseDetails> getLicenses() {
        // Purchase and maintenance dates are Date(0), there is no expiry date and the type is the
        // enum's first constant, whereas Jira reads all of these from the installed licence.
        JiraLicense license = new JiraLicense() {
            @Override
            public Date getPurchaseDate() {
                return new Date(0);
            }

            @Override
            public Date getExpiryDate() {
                return null;
            }

            @Override
            public Date getMaintenanceExpiryDate() {
                return new Date(0);
            }

            @Override
            public String getSupportEntitlementNumber() {
                return "SEN-STANDIN";
            }

            @Override
            public boolean isUnlimitedNumberOfUsers() {
                return false;
            }

            @Override
            public int getMaximumNumberOfUsers() {
                return 10;
            }

            @Override
            public LicenseType getLicenseType() {
                return LicenseType.values()[0];
            }

            @Override
            public Product getProduct() {
                return Product.JIRA;
            }
        };
        LicensedApplications applications = () -> Collections.singleton(SOFTWARE);
        return Collections.<LicenseDetails>singletonList(new LicenseDetails() {
            @Override
            public JiraLicense getJiraLicense() {
                return license;
            }

            @Override
            public LicensedApplications getLicensedApplications() {
                return applications;
            }
        });
    }

    @Override
    public Set<ApplicationKey> getAllLicensedApplicationKeys() {
        return Collections.singleton(SOFTWARE);
    }

    @Override
    public int getUserCount(ApplicationKey key) {
        // Counts every seed user for Jira Software and 0 for any other application.
        return SOFTWARE.equals(key) ? host.seed.users.size() : 0;
    }

    @Override
    public DelegatorInterface getDelegatorInterface() {
        return entityName -> "defaultDS";
    }

    /** Analytics consent: the setting host.analytics. */
    @Override
    public boolean canCollectAnalytics() {
        return host.flag("analytics");
    }
}
