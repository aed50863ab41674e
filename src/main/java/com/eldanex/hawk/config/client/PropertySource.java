package com.eldanex.hawk.config.client;

import java.util.Map;
import java.util.Objects;

/**
 * One named set of properties as the hawk server sends it, e.g. a namespace.
 */
public class PropertySource {
    private String name;
    private Map<String, Object> source;

    public PropertySource(String name, Map<String, Object> source) {
        this.name = name;
        this.source = source;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getSource() {
        return source;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PropertySource that = (PropertySource) o;
        return Objects.equals(name, that.name) && Objects.equals(source, that.source);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, source);
    }

    @Override
    public String toString() {
        return "PropertySource [name=" + name + ", source=" + source + "]";
    }
}
