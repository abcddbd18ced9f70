// Stand-in for the Jira host API (see README).
package com.atlassian.activeobjects.external;
import com.atlassian.sal.api.transaction.TransactionCallback;
import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;
/**
 * Only a subset of the library's ActiveObjects methods; migrate and stream, for example, are
 * absent.
 */
public interface ActiveObjects {
    <T extends RawEntity<K>, K> T[] find(Class<T> type);
    <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query);
    <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters);
    <T extends RawEntity<K>, K> T get(Class<T> type, K key);
    <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params);
    void delete(RawEntity<?>... entities);
    void flush(RawEntity<?>... entities);
    <K> int count(Class<? extends RawEntity<K>> type);
    <T> T executeInTransaction(TransactionCallback<T> callback);
}
