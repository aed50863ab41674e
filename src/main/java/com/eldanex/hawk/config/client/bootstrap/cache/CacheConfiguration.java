/*
 * Keeps process-wide state for configuration versions, with every access synchronized. It holds a
 * map from label version to Configuration, the version currently applied, and an expected version
 * that a change notification fetched but has not yet applied. The watcher records the expected
 * version, and the property source locator later promotes it to current. Entries are added only
 * with putIfAbsent, so a Configuration already stored under the same label version is kept.
 */
package com.eldanex.hawk.config.client.bootstrap.cache;

import com.eldanex.hawk.config.client.Configuration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public class CacheConfiguration {
    static private Map<String, Configuration> configCache = new ConcurrentHashMap<>();
    static private String currentVersion;
    static private String expectVersion;

    synchronized public static void expectUsedConfigVersion(Configuration configuration) {
        expectVersion = configuration.labelVersion();
        configCache.putIfAbsent(expectVersion, configuration);
    }

    synchronized public static void useConfigVersion(Configuration configuration) {
        currentVersion = configuration.labelVersion();
        configCache.putIfAbsent(currentVersion, configuration);
    }

    synchronized public static void useExpectConfigVersion() {
        currentVersion = expectVersion;
        expectVersion = null;
    }

    synchronized public static String getCurrentVersion() {
        return currentVersion;
    }

    synchronized public static String getExpectVersion() {
        return expectVersion;
    }

    synchronized public static Configuration getEnvironment(final String version) {
        // A null or empty version returns null before any lookup, since ConcurrentHashMap does not
        // accept null keys.
        if (StringUtils.isNotEmpty(version)) {
            return configCache.get(version);
        }
        return null;
    }
}
