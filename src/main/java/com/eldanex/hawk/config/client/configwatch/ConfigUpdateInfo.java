/*
 * Carries one configuration change from the watcher to its observers: the label version in use,
 * the newly fetched label version, the fetched Configuration and the per-key differences between
 * them. Fields are set once in the constructor and never changed. nowVersion is null when no
 * configuration was current, and getDiffs returns the list it was given.
 */
package com.eldanex.hawk.config.client.configwatch;

import com.eldanex.hawk.config.client.Configuration;
import com.eldanex.hawk.config.client.ConfigurationChange;

import java.util.List;

public class ConfigUpdateInfo {
    private String nowVersion;

    private String newVersion;

    private Configuration newConfiguration;

    private List<ConfigurationChange> diffs;

    public ConfigUpdateInfo(String nowVersion, String newVersion,
                            Configuration newConfiguration, List<ConfigurationChange> diffs) {
        this.nowVersion = nowVersion;
        this.newVersion = newVersion;
        this.newConfiguration = newConfiguration;
        this.diffs = diffs;
    }

    public String getNowVersion() {
        return nowVersion;
    }

    public String getNewVersion() {
        return newVersion;
    }

    public Configuration getNewConfiguration() {
        return newConfiguration;
    }

    public List<ConfigurationChange> getDiffs() {
        return diffs;
    }

    @Override
    public String toString() {
        return "ConfigUpdateInfo{" +
                "nowVersion='" + nowVersion + '\'' +
                ", newVersion='" + newVersion + '\'' +
                ", newConfiguration=" + newConfiguration +
                ", diffs=" + diffs +
                '}';
    }
}
