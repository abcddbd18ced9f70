// Stand-in for the Jira host API (see README).
package com.atlassian.cache;
/**
 * Only get and remove; the library's Cache also has put and removeAll.
 */
public interface Cache<K, V> {
    V get(K key);
    void remove(K key);
}
