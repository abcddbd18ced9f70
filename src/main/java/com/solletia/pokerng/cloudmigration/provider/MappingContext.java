/*
 * Caches server-to-cloud id mappings per entity type for one migration transfer. The mappings come
 * from the migration gateway, either as a whole paged namespace or in batches of requested keys.
 * Keys are stored without the type's prefix. Requested keys with no cloud counterpart are cached
 * as null, so later calls neither fetch them again nor return them, while getMissedEntityIds
 * reports them. The context also collects sessions that were skipped, so their count and ids can
 * be reported.
 */
package com.solletia.pokerng.cloudmigration.provider;

import com.atlassian.migration.app.PaginatedMapping;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.google.common.collect.Iterables;
import com.solletia.pokerng.cloudmigration.dto.SessionDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

public class MappingContext {
  /**
   * Page size for the paged full fetch; MAX_IDS_SIZE caps the keys per getMappingById call, so 250
   * new keys go out as three calls of 100, 100 and 50.
   */
  private final static int PAGE_SIZE = 10;
  private final static int MAX_IDS_SIZE = 100;

  private final String transferId;
  private final AppCloudMigrationGateway gateway;

  private final EnumMap<Type, Map<String, String>> cacheMap;
  private final List<SessionDto> skippedSessions; // mutable container for skipped sessions


  public MappingContext(String transferId, AppCloudMigrationGateway gateway) {
    this.transferId = transferId;
    this.gateway = gateway;
    this.cacheMap = new EnumMap<>(Type.class);
    this.skippedSessions = new ArrayList<>();
  }


  public void addSkippedSessions(SessionDto sessionDto) {
    this.skippedSessions.add(sessionDto);
  }

  public List<SessionDto> getSkippedSessions() {
    return Collections.unmodifiableList(skippedSessions);
  }

  public List<String> getMissedEntityIds(Type type) {
    return cacheMap
        .getOrDefault(type, Collections.emptyMap())
        .entrySet().stream()
        .filter(e -> e.getValue() == null)
        .map(Map.Entry::getKey)
        .collect(Collectors.toList());
  }

  /**
   * The full fetch runs only when the type has no cache entry yet; if getMappings(type, keys) ran
   * first, just the keys fetched so far are returned. The result is the live cache map, null
   * values included.
   */
  public Map<String, String> getMappings(Type type) {
    if (!cacheMap.containsKey(type)) {
      cacheMap.put(type, new HashMap<>());
      fetchMapping(type, cacheMap.get(type)::put);
    }
    return cacheMap.get(type);
  }

  public Optional<String> getMapping(Type type, String serverKey) {
    return Optional.ofNullable(
        getMappings(type, Collections.singleton(serverKey)).get(serverKey));
  }

  /**
   * Keys already cached, including those cached as null, are not requested again. For example,
   * USER_USER_KEY key "abc" is requested as "jira.userkey/abc" and stored back as "abc". The
   * returned map is a fresh one without null values.
   */
  public Map<String, String> getMappings(Type type, Set<String> serverKeys) {
    cacheMap.putIfAbsent(type, new HashMap<>());
    Map<String, String> map = cacheMap.get(type);
    Set<String> newKeys = serverKeys.stream()
        .filter(key -> !map.containsKey(key))
        .map(key -> type.prefix + key)
        .collect(Collectors.toSet());

    for (List<String> subNewKeys : Iterables.partition(newKeys, MAX_IDS_SIZE)) {
      gateway.getMappingById(transferId, type.namespace, new HashSet<>(subNewKeys))
          .forEach((key, value) -> map.put(key.substring(type.prefix.length()), value));
    }

    // put null value for not found keys
    serverKeys.forEach(key -> map.putIfAbsent(key, null));

    // skip null values
    return serverKeys.stream()
        .filter(k -> map.get(k) != null)
        .collect(Collectors.toMap(Function.identity(), map::get));
  }

  private void fetchMapping(Type type, BiConsumer<String, String> biConsumer) {
    PaginatedMapping paginatedMapping = gateway.getPaginatedMapping(transferId, type.namespace, PAGE_SIZE);
    // Only keys that start with the prefix are kept; ISSUE, BOARD and CUSTOM_FIELD have an empty
    // prefix, so they keep every entry.
    while (paginatedMapping.next()) {
      paginatedMapping.getMapping().entrySet().stream()
          .filter(e -> e.getKey().startsWith(type.prefix))
          .forEach(e -> biConsumer.accept(e.getKey().substring(type.prefix.length()), e.getValue()));
    }
  }

  /**
   * The namespace selects the gateway mapping set; the prefix is added to server keys on lookup
   * and stripped again on storage.
   */
  public enum Type {
    ISSUE("jira:issue"),
    USER_USER_KEY("identity:user", "jira.userkey/"),
    BOARD("jira/classic/software:rapidView"),
    CUSTOM_FIELD("jira/classic:customField");

    private final String namespace;
    private final String prefix;

    Type(String namespace) {
      this(namespace, "");
    }

    Type(String namespace, String prefix) {
      this.namespace = namespace;
      this.prefix = prefix;
    }
  }
}
