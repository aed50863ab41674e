package com.eldanex.hawk.core;

/**
 * Connection settings of one etcd cluster.
 */
public class EtcdConfig {
    private String endpoints;

    public String getEndpoints() {
        return endpoints;
    }

    /**
     * Comma-separated URLs, e.g. "http://127.0.0.1:2379,http://127.0.0.1:22379".
     */
    public void setEndpoints(String endpoints) {
        this.endpoints = endpoints;
    }
}
