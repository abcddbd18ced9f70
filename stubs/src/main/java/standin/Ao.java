// Stand-in for Jira: the Active Objects service over the host database (see README).
package standin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import javax.sql.DataSource;
import net.java.ao.DBParam;
import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianIndexNameConverter;
import net.java.ao.atlassian.AtlassianSequenceNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.atlassian.AtlassianTriggerNameConverter;
import net.java.ao.atlassian.AtlassianUniqueNameConverter;
import net.java.ao.builder.EntityManagerBuilder;

/** Active Objects 0.25 with its Atlassian name converters: tables AO_xxxxxx_NAME, columns like BOARD_ID. */
class Ao implements ActiveObjects {
    final EntityManager em;
    final DataSource dataSource;
    private final String url;

    Ao(String url, String user, String password) {
        this.url = url;
        String prefix = "AO_" + hash(Descriptor.PLUGIN_KEY) + "_";
        this.em = EntityManagerBuilder.url(url).username(user).password(password).none()
                .tableNameConverter(new AtlassianTableNameConverter(name -> prefix + name))
                .fieldNameConverter(new AtlassianFieldNameConverter())
                .sequenceNameConverter(new AtlassianSequenceNameConverter())
                .triggerNameConverter(new AtlassianTriggerNameConverter())
                .indexNameConverter(new AtlassianIndexNameConverter())
                .uniqueNameConverter(new AtlassianUniqueNameConverter())
                .build();
        // Only getConnection is served, and getConnection(user, password) ignores its credentials.
        // Every other DataSource method throws UnsupportedOperationException, though the
        // DataSource contract defines them.
        this.dataSource = (DataSource) java.lang.reflect.Proxy.newProxyInstance(Ao.class.getClassLoader(),
                new Class<?>[]{DataSource.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getConnection")) {
                        return em.getProvider().getConnection();
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    private static String hash(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            String hex = String.format("%032x", new BigInteger(1, digest));
            return hex.substring(hex.length() - 6).toUpperCase();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    void migrate(List<Class<? extends RawEntity<?>>> entities) throws SQLException {
        em.migrate(entities.toArray(new Class[0]));
    }

    Connection connection() throws SQLException {
        return em.getProvider().getConnection();
    }

    void close() {
        em.getProvider().dispose();
        if (url.startsWith("jdbc:hsqldb:mem:")) {
            try (Connection c = DriverManager.getConnection(url, "sa", "")) {
                c.createStatement().execute("SHUTDOWN");
            } catch (SQLException ignored) {
                // already gone
            }
        }
    }

    private interface Call<T> {
        T run() throws SQLException;
    }

    /**
     * SQL failures come out as IllegalStateException here, not as the exception types the Active
     * Objects service throws.
     */
    private static <T> T unchecked(Call<T> call) {
        try {
            return call.run();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        return unchecked(() -> em.find(type));
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        return unchecked(() -> em.find(type, query));
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters) {
        return unchecked(() -> em.find(type, criteria, parameters));
    }

    @Override
    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        return unchecked(() -> em.get(type, key));
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        return unchecked(() -> em.create(type, params));
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        unchecked(() -> {
            em.delete(entities);
            return null;
        });
    }

    @Override
    public void flush(RawEntity<?>... entities) {
        em.flush(entities);
    }

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type) {
        return unchecked(() -> em.count(type));
    }

    @Override
    public synchronized <T> T executeInTransaction(TransactionCallback<T> callback) {
        return callback.doInTransaction();
    }
}
