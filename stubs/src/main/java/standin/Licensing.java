// Stand-in for the plug-in licence manager of Jira's plug-in manager (see README). It answers "no licence":
// no key, setting, date or start gives one. Only a test's own call to setLicense may.
package standin;

import com.atlassian.event.api.EventListener;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.license.event.PluginLicenseChangeEvent;
import com.atlassian.upm.api.license.event.PluginLicenseCheckEvent;
import com.atlassian.upm.api.util.Option;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Licensing implements PluginLicenseManager, PluginLicenseEventRegistry {
    private final List<Object> listeners = new CopyOnWriteArrayList<>();
    private volatile PluginLicense license;

    @Override
    public Option<PluginLicense> getLicense() {
        return license == null ? Option.<PluginLicense>none() : Option.some(license);
    }

    @Override
    public String getPluginKey() {
        return Descriptor.PLUGIN_KEY;
    }

    /** For tests only: gives (or, with null, removes) the plug-in's licence, and publishes the change. */
    public void setLicense(PluginLicense license) {
        this.license = license;
        publish(license == null ? new PluginLicenseCheckEvent(getLicense()) : new PluginLicenseChangeEvent(license));
    }

    @Override
    public void register(Object listener) {
        listeners.add(listener);
    }

    @Override
    public void unregister(Object listener) {
        listeners.remove(listener);
    }

    /** Calls each registered listener's @EventListener methods that take the event's type. */
    void publish(Object event) {
        // Listeners run at once on the caller's thread, and an exception a listener throws reaches
        // the caller wrapped in IllegalStateException, whereas Atlassian's event publisher logs
        // listener failures instead.
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }
}
