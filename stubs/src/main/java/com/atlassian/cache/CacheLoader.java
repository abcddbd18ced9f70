// Stand-in for the Jira host API (see README).
package com.atlassian.cache;
public interface CacheLoader<K, V> {
    V load(K key);
}
