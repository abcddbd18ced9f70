// Stand-in for the Jira host API (see README).
package com.atlassian.cache;
public interface CacheManager {
    <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader);
}
