/*
 * Keeps one process-wide ConfigClientProperties behind synchronized static accessors;
 * ConfigService reads it on each fetch, and it is null until a setter call stores one.
 */
package com.eldanex.hawk.config.client.bootstrap;

import com.eldanex.hawk.config.client.bootstrap.config.ConfigClientProperties;

public class ConfigClientPropertiesHolder {

    private static ConfigClientProperties configClientPropertyHolder;

    public static synchronized void setConfigClientPropertyHolder(ConfigClientProperties configClientProperties)  {
        configClientPropertyHolder = configClientProperties;
    }


    public static synchronized ConfigClientProperties getConfigClientPropertyHolder() {
        return configClientPropertyHolder;
    }

}
