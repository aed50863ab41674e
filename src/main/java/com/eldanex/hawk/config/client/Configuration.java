/*
 * Holds a named configuration as an ordered list of property sources plus profiles, label and
 * version, as parsed from the server's JSON by ConfigService. Equality and hashing match sources
 * by name and ignore their order. diff flattens both sides into source#key maps and compares them
 * with Guava's Maps.difference to produce ConfigurationChange entries for updated, removed and
 * added keys.
 */
package com.eldanex.hawk.config.client;

import com.google.common.collect.Lists;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Configuration {
    private String name;
    private String[] profiles = new String[0];
    private String label;
    private List<PropertySource> propertySources = new ArrayList<>();
    private String version;

    public Configuration(String name, String... profiles) {
        this(name, profiles, "master", null);
    }

    /**
     * Copies the profile array and the list, but the PropertySource objects themselves are shared
     * with the original.
     */
    public Configuration(Configuration configuration) {
        this.name = configuration.name;
        this.profiles = Arrays.copyOf(configuration.profiles, configuration.profiles.length);
        this.label = configuration.label;
        this.propertySources = Lists.newArrayList(configuration.propertySources);
        this.version = configuration.version;
    }

    /**
     * Stores the profiles array as given, without copying it.
     */
    public Configuration(String name, String[] profiles, String label, String version) {
        this.name = name;
        this.profiles = profiles;
        this.label = label;
        this.version = version;
    }

    public void add(PropertySource propertySource) {
        this.propertySources.add(propertySource);
    }

    public void addFirst(PropertySource propertySource) {
        this.propertySources.add(0, propertySource);
    }

    /**
     * Returns the live list, so changes made by the caller alter this configuration.
     */
    public List<PropertySource> getPropertySources() {
        return this.propertySources;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String[] getProfiles() {
        return this.profiles;
    }

    public void setProfiles(String[] profiles) {
        this.profiles = profiles;
    }

    public String getVersion() {
        return this.version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "Configuration [name=" + this.name + ", profiles=" + Arrays.asList(this.profiles)
                + ", label=" + this.label + ", propertySources=" + this.propertySources
                + ", version=" + this.version + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Configuration that = (Configuration) o;
        // Name, profiles, label and version take no part; two configurations are equal when they
        // hold the same number of sources and each source matches the other's source of the same
        // name.
        if (this.getPropertySources().size() != that.getPropertySources().size()) {
            return false;
        }
        Map<String, PropertySource> mps = getTempMapForEquals();
        Map<String, PropertySource> thatMps = that.getTempMapForEquals();

        for (Map.Entry<String, PropertySource> entry : mps.entrySet()) {
            if (!entry.getValue().equals(thatMps.get(entry.getKey()))) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Sources matched by name, as in equals, so the order of the list plays no part.
        return getTempMapForEquals().hashCode();
    }

    /**
     * When two sources share a name, the later one in the list wins, so equals and hashCode then
     * see only that one.
     */
    private Map<String, PropertySource> getTempMapForEquals() {
        Map<String, PropertySource> mps = new HashMap<>(propertySources.size());
        for (PropertySource ps : propertySources) {
            mps.put(ps.getName(), ps);
        }
        return mps;
    }

    /**
     * Keys are the source name, '#', then the property key; for example key db.url in source app
     * becomes app#db.url. The same key in two sources stays distinct because the source names
     * differ.
     */
    private Map<String, Object> allProps() {
        Map<String, Object> allProps = new HashMap<>();
        for (PropertySource ps : this.propertySources) {
            for (Map.Entry<String, Object> entry : ps.getSource().entrySet()) {
                allProps.put(ps.getName() + "#" + entry.getKey(), entry.getValue());
            }
        }
        return allProps;
    }

    public List<ConfigurationChange> diff(Configuration newConfiguration) {
        List<ConfigurationChange> diffs = Lists.newArrayList();
        Map<String, Object> nowProps = this.allProps();
        Map<String, Object> newProps = newConfiguration.allProps();
        // entriesDiffering yields the keys present in both maps with unequal values, with this
        // configuration on the left and the new one on the right.
        MapDifference<String, Object> diff = Maps.difference(nowProps, newProps);
        for (Map.Entry<String, MapDifference.ValueDifference<Object>> update :
                diff.entriesDiffering().entrySet()) {
            // split at the first '#' only, so a key that itself contains '#' stays whole.
            String[] keys = update.getKey().split("#", 2);
            // Reported as UPDATA with the current value first and the new one second; REMOVE below
            // leaves newValue null and ADD leaves nowValue null.
            diffs.add(new ConfigurationChange(keys[0], keys[1],
                    update.getValue().leftValue().toString(),
                    update.getValue().rightValue().toString(),
                    ConfigurationChange.ConfigUpdateType.UPDATA));
        }
        for (Map.Entry<String, Object> entry :
                diff.entriesOnlyOnLeft().entrySet()) {
            String[] keys = entry.getKey().split("#", 2);
            diffs.add(new ConfigurationChange(keys[0], keys[1], entry.getValue().toString(),
                    null, ConfigurationChange.ConfigUpdateType.REMOVE));
        }
        for (Map.Entry<String, Object> entry :
                diff.entriesOnlyOnRight().entrySet()) {

            String[] keys = entry.getKey().split("#", 2);
            diffs.add(new ConfigurationChange(keys[0], keys[1], null,
                    entry.getValue().toString(), ConfigurationChange.ConfigUpdateType.ADD));
        }
        return diffs;
    }

    /**
     * Plain concatenation: label master and version 12 give master12, and a null part appears as
     * the text null.
     */
    public String labelVersion() {
        return this.label + this.version;
    }

    /**
     * Removes every source named NamespaceConfigVersion through the iterator, which avoids the
     * ConcurrentModificationException that removing from the list mid-loop would raise.
     */
    public void removeNameSpaceVersion() {

        for (Iterator<PropertySource> iter = propertySources.iterator();
             iter.hasNext(); ) {
            PropertySource ps = iter.next();
            if (ps.getName().equals("NamespaceConfigVersion")) {
                iter.remove();
            }
        }
    }
}
