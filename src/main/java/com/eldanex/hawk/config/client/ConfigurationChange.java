/*
 * Records one property change found by Configuration.diff, where the namespace is the property
 * source name and the type says whether the key was added, updated or removed. Fields are set only
 * in the constructor and have no setters.
 */
package com.eldanex.hawk.config.client;

public class ConfigurationChange {

    private String namespace;
    private String key;
    private String nowValue;
    private String newValue;

    /**
     * For ADD, nowValue is null; for REMOVE, newValue is null; UPDATA carries both.
     */
    private ConfigUpdateType configUpdateType;

    public ConfigurationChange(String namespace, String key,
                               String nowValue, String newValue,
                               ConfigUpdateType configUpdateType) {
        this.namespace = namespace;
        this.key = key;
        this.nowValue = nowValue;
        this.newValue = newValue;
        this.configUpdateType = configUpdateType;

    }

    public String getNamespace() {
        return this.namespace;
    }

    public String getKey() {
        return this.key;
    }

    public String getNowValue() {
        return this.nowValue;
    }

    public String getNewValue() {
        return this.newValue;
    }

    public ConfigUpdateType getConfigUpdateType() {
        return this.configUpdateType;
    }

    public enum ConfigUpdateType {
        ADD,
        /**
         * Marks a key present on both sides with a different value.
         */
        UPDATA,
        REMOVE
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ConfigurationChange{");
        sb.append("namespace='").append(namespace).append('\'');
        sb.append(", key='").append(key).append('\'');
        sb.append(", nowValue='").append(nowValue).append('\'');
        sb.append(", newValue='").append(newValue).append('\'');
        sb.append(", configUpdateType=").append(configUpdateType);
        sb.append('}');
        return sb.toString();
    }
}
