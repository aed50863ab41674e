/*
 * Creates the WatchNotify bean with Spring Cloud's ContextRefresher, which it uses to refresh the
 * context.
 */
package com.eldanex.hawk.config.client.configwatch;

import org.springframework.cloud.context.refresh.ContextRefresher;
import org.springframework.context.annotation.Bean;

public class ConfigWatchConfiguration {

    @Bean
    public WatchNotify watchNotify(ContextRefresher contextRefresher) {
        return new WatchNotify(contextRefresher);
    }
}
