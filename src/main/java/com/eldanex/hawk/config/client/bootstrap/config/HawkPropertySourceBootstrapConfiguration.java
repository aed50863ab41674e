package com.eldanex.hawk.config.client.bootstrap.config;

import com.eldanex.hawk.config.client.bootstrap.locator.ConfigServicePropertySourceLocator;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Bootstrap wiring: exposes the client properties and the locator that fetches remote property
 * sources.
 */
@Configuration
@EnableConfigurationProperties
public class HawkPropertySourceBootstrapConfiguration {

    @Bean
    public ConfigClientProperties configClientProperties() {
        return new ConfigClientProperties();
    }

    /**
     * The locator receives the container-managed properties bean as its template.
     */
    @Bean
    public ConfigServicePropertySourceLocator configServicePropertySource(ConfigClientProperties
                                                                            properties) {
        return new ConfigServicePropertySourceLocator(properties);
    }
}
