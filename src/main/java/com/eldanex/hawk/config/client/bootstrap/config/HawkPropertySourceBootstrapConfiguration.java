/*
 * Declares the bootstrap beans: a ConfigClientProperties template, a property source locator built
 * from it, and the retry interceptor that the locator's @Retryable annotations name. @EnableRetry
 * turns those annotations into retrying proxies.
 */
package com.eldanex.hawk.config.client.bootstrap.config;

import com.eldanex.hawk.config.client.bootstrap.locator.ConfigServicePropertySourceLocator;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.retry.annotation.EnableRetry;
import org.springframework.retry.interceptor.RetryInterceptorBuilder;
import org.springframework.retry.interceptor.RetryOperationsInterceptor;

@Configuration
@EnableConfigurationProperties
@EnableRetry
public class HawkPropertySourceBootstrapConfiguration {

    @Bean
    public ConfigClientProperties configClientProperties() {
        return new ConfigClientProperties();
    }

    @Bean
    public ConfigServicePropertySourceLocator configServicePropertySource(ConfigClientProperties
                                                                            properties) {
        // The locator keeps this instance as its template and calls process on it for each lookup.
        return new ConfigServicePropertySourceLocator(properties);
    }

    /**
     * Used by the locator's @Retryable: a lookup that fails, e.g. with no hawk server registered
     * yet, is tried again before the error reaches the host.
     */
    @Bean
    public RetryOperationsInterceptor hawkConfigServerRetryInterceptor() {
        // At most three attempts; the waits grow from 1000 ms by a factor of 1.5, so 1000 ms then
        // 1500 ms, and never exceed 3000 ms.
        return RetryInterceptorBuilder.stateless()
                .maxAttempts(3)
                .backOffOptions(1000L, 1.5, 3000L)
                .build();
    }
}
