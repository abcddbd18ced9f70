// Stand-in for Jira: the host program that loads and runs the plug-in (see README).
package standin;

import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;
import org.apache.catalina.startup.Tomcat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Loads the plug-in the way Jira does: host services in a parent Spring context, the plug-in's beans by
 * component scan, its descriptor's modules served by embedded Tomcat. Settings are system properties
 * (or the Properties handed to the constructor), see README.
 */
public class Host {
    private static final Logger log = LoggerFactory.getLogger(Host.class);
    private static volatile Host current;
    /** The host that serves the current thread's request, when several hosts (cluster nodes) run in one JVM. */
    static final ThreadLocal<Host> THREAD_HOST = new ThreadLocal<>();
    static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();
    static final ThreadLocal<HttpServletResponse> RESPONSE = new ThreadLocal<>();

    final Properties settings;
    final Descriptor descriptor;
    Seed seed;
    Ao ao;
    GenericApplicationContext hostContext;
    AnnotationConfigApplicationContext pluginContext;
    Tomcat tomcat;
    int port;
    /** The build numbers of the upgrade tasks run at this start, in order. */
    public final List<Integer> upgradesRun = new ArrayList<>();

    public Host(Properties settings) {
        this.settings = settings;
        this.descriptor = Descriptor.load();
    }

    public static void main(String[] args) throws Exception {
        Host host = new Host(System.getProperties());
        host.start();
        host.tomcat.getServer().await();
    }

    public static Host current() {
        Host host = THREAD_HOST.get();
        return host != null ? host : current;
    }

    /** A host service or plug-in bean of that type, or null. */
    public static <T> T component(Class<T> type) {
        Host host = current();
        if (host == null) {
            return null;
        }
        GenericApplicationContext context = host.pluginContext != null ? host.pluginContext : host.hostContext;
        return context.getBeanProvider(type).getIfUnique();
    }

    public static HttpServletRequest request() {
        return REQUEST.get();
    }

    public static HttpServletResponse response() {
        return RESPONSE.get();
    }

    public static DataSource dataSource() {
        return current().ao.dataSource;
    }

    public String setting(String key, String fallback) {
        return settings.getProperty("host." + key, fallback);
    }

    public boolean flag(String key) {
        return Boolean.parseBoolean(setting(key, "false"));
    }

    public int port() {
        return port;
    }

    public String baseUrl() {
        return setting("baseUrl", "http://localhost:" + port);
    }

    public <T> T bean(Class<T> type) {
        return pluginContext.getBean(type);
    }

    public Host start() throws Exception {
        current = this;
        THREAD_HOST.set(this);
        seed = Seed.load(setting("seed", null));
        ao = new Ao(setting("jdbc.url", "jdbc:hsqldb:mem:jira"), setting("jdbc.user", "sa"), setting("jdbc.password", ""));
        ao.migrate(descriptor.entities());

        hostContext = new GenericApplicationContext();
        for (Object service : Services.create(this)) {
            hostContext.getBeanFactory().registerSingleton(service.getClass().getName(), service);
        }
        hostContext.refresh();
        hostContext.getBean(Cluster.class).start();

        tomcat = new Tomcat();
        File base = Files.createTempDirectory("standin-tomcat").toFile();
        tomcat.setBaseDir(base.getAbsolutePath());
        tomcat.setPort(Integer.parseInt(setting("port", "2990")));
        tomcat.getConnector();

        pluginContext = new AnnotationConfigApplicationContext();
        // Jira runs a plug-in in OSGi with its own context and offers host components to it as
        // services; here the plug-in context is simply a Spring child of the host context, so
        // plug-in beans can inject any host singleton and lookups fall back to host services.
        pluginContext.setParent(hostContext);
        pluginContext.setClassLoader(Host.class.getClassLoader());
        pluginContext.scan("com.solletia");
        pluginContext.refresh();

        runUpgradeTasks();
        Web.install(this, tomcat, base);
        tomcat.start();
        port = tomcat.getConnector().getLocalPort();
        for (LifecycleAware aware : pluginContext.getBeansOfType(LifecycleAware.class).values()) {
            aware.onStart();
        }
        log.info("Stand-in host started on " + baseUrl());
        THREAD_HOST.remove();
        return this;
    }

    public void stop() throws Exception {
        THREAD_HOST.set(this);
        try {
            hostContext.getBean(Cluster.class).stop();
            tomcat.stop();
            tomcat.destroy();
        } finally {
            pluginContext.close();
            hostContext.close();
            ao.close();
            if (current == this) {
                current = null;
            }
            THREAD_HOST.remove();
        }
    }

    /** Runs each upgrade task newer than the last build done, in build-number order, and records it. */
    private void runUpgradeTasks() throws Exception {
        PluginSettings settings = Services.pluginSettings(this);
        String key = Descriptor.PLUGIN_KEY + ":build";
        Object done = settings.get(key);
        int lastBuild = done == null ? 0 : Integer.parseInt(done.toString());
        List<PluginUpgradeTask> tasks = new ArrayList<>(pluginContext.getBeansOfType(PluginUpgradeTask.class).values());
        tasks.sort(Comparator.comparingInt(PluginUpgradeTask::getBuildNumber));
        for (PluginUpgradeTask task : tasks) {
            if (task.getBuildNumber() > lastBuild) {
                log.info("Upgrade task " + task.getBuildNumber() + ": " + task.getShortDescription());
                task.doUpgrade();
                upgradesRun.add(task.getBuildNumber());
                lastBuild = task.getBuildNumber();
                settings.put(key, Integer.toString(lastBuild));
            }
        }
    }

    static InputStream resource(String name) {
        String path = name.startsWith("/") ? name.substring(1) : name;
        return Host.class.getClassLoader().getResourceAsStream(path);
    }
}
