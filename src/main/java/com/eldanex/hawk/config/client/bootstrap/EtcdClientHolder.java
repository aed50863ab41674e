/*
 * Keeps two process-wide etcd clients in static fields, both null until set. ConfigService creates
 * the bootstrap one lazily for server lookup; only the configEtcd accessors are synchronized.
 */
package com.eldanex.hawk.config.client.bootstrap;

import com.eldanex.hawk.core.EtcdService;

public class EtcdClientHolder {
    private static EtcdService bootstrapEtcd = null;
    private static EtcdService configEtcd = null;

    public static EtcdService getBootstrapEtcd() {
        return bootstrapEtcd;
    }

    public static void setBootstrapEtcd(EtcdService bootstrapEtcd) {
        EtcdClientHolder.bootstrapEtcd = bootstrapEtcd;
    }

    public static synchronized EtcdService getConfigEtcd() {
        return configEtcd;
    }

    public static synchronized void setConfigEtcd(EtcdService configEtcd) {
        EtcdClientHolder.configEtcd = configEtcd;
    }
}
