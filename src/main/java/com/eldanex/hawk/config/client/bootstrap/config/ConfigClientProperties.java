/*
 * Holds the client's service name, environment, config query URL and etcd endpoints. A template
 * instance is turned into per-environment values by process. Equality, hashing and copy cover only
 * name, env and the etcd endpoints, and leave serverUrl out.
 */
package com.eldanex.hawk.config.client.bootstrap.config;

import com.google.common.base.Objects;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.core.env.Environment;

@ConfigurationProperties(ConfigClientProperties.PREFIX)
public class ConfigClientProperties {
    public static final String PREFIX = "hawk.client.config";

    @Value("${spring.application.name:application}")
    private String name;

    @Value("${hawk.client.config.env:DEV}")
    private String env;

    private String serverUrl;

    @Value("${hawk.etcd.endpoints:http://localhost:2379}")
    private String etcdurl;

    /**
     * Starts with name, env and the etcd endpoints null; process falls back to these fields when
     * the environment lacks the matching properties.
     */
    public ConfigClientProperties() {
        this(null, null, null);
    }

    public ConfigClientProperties(String name, String env, String etcdurl) {
        this.name = name;
        this.env = env;
        this.etcdurl = etcdurl;
    }

    /**
     * The copy has a null serverUrl, because the constructor never sets it.
     */
    public ConfigClientProperties copy() {
        return new ConfigClientProperties(this.name, env, etcdurl);
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public String getEnv() {
        return env;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String url) {
        this.serverUrl = "http://" + url + "/config/v1/query";
    }

    public String getEtcdurl() {
        return etcdurl;
    }

    /**
     * Builds a fresh instance from the environment. Name falls back from hawk.client.config.name
     * to spring.application.name to "application"; env and etcd endpoints fall back to this
     * template's own fields.
     */
    public ConfigClientProperties process(Environment environment) {
        // The placeholders nest: with hawk.client.config.name unset and
        // spring.application.name=orders the name is "orders", and with neither set it is
        // "application".
        String serviceName = environment.resolvePlaceholders("${hawk.client.config.name:${spring.application.name:application}}");
        String serviceEnv = environment.getProperty("hawk.client.config.env", env);
        String etcdUrl = environment.getProperty("hawk.etcd.endpoints", etcdurl);
        return new ConfigClientProperties(serviceName, serviceEnv, etcdUrl);
    }

    @Override
    public String toString() {
        return "ConfigClientProperties{" +
                "name='" + name + '\'' +
                ", env='" + env + '\'' +
                ", serverUrl='" + serverUrl + '\'' +
                ", etcdurl='" + etcdurl + '\'' +
                '}';
    }

    /**
     * serverUrl is not compared, so two instances that differ only in query URL are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ConfigClientProperties that = (ConfigClientProperties) o;
        return Objects.equal(name, that.name) &&
                Objects.equal(env, that.env) &&
                Objects.equal(etcdurl, that.etcdurl);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name, env, etcdurl);
    }
}
