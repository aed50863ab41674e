/*
 * Supplies the remote configuration to Spring's bootstrap environment as one composite property
 * source. Each lookup resolves the client properties from the environment and publishes them
 * through ConfigClientPropertiesHolder for the watcher. It then takes the Configuration from
 * CacheConfiguration when a notification left an expected version not yet applied, and otherwise
 * from the config service. Finally it records in CacheConfiguration which version is now in use.
 */
package com.eldanex.hawk.config.client.bootstrap.locator;

import com.eldanex.hawk.config.client.ConfigService;
import com.eldanex.hawk.config.client.Configuration;
import com.eldanex.hawk.config.client.bootstrap.ConfigClientPropertiesHolder;
import com.eldanex.hawk.config.client.bootstrap.cache.CacheConfiguration;
import com.eldanex.hawk.config.client.bootstrap.config.ConfigClientProperties;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.bootstrap.config.PropertySourceLocator;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.CompositePropertySource;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.retry.annotation.Retryable;
import org.springframework.util.StringUtils;

@Order(0)
public class ConfigServicePropertySourceLocator implements PropertySourceLocator {
    private static final Logger log = LoggerFactory.getLogger(ConfigServicePropertySourceLocator.class);
    private ConfigService configService = new ConfigService();
    private ConfigClientProperties defaultProperties;

    public ConfigServicePropertySourceLocator(ConfigClientProperties defaultProperties) {
        this.defaultProperties = defaultProperties;
    }

    @Override
    @Retryable(interceptor = "hawkConfigServerRetryInterceptor")
    public PropertySource<?> locate(Environment environment) {

        ConfigClientProperties clientConfig = defaultProperties.process(environment);
        // The watcher reads these properties from the holder when it starts, to build its etcd
        // keys.
        ConfigClientPropertiesHolder.setConfigClientPropertyHolder(clientConfig);

        CompositePropertySource composite = new CompositePropertySource("configService");
        Configuration result;
        boolean getConfigurationByRemote = false;
        // Cache path example: current "v1" and expected "v2" set by a notification, so the refresh
        // reads v2 from the cache instead of calling the server. With no expected version, or one
        // equal to the current version, the server is asked.
        if (!StringUtils.isEmpty(CacheConfiguration.getExpectVersion()) &&
                !CacheConfiguration.getExpectVersion().equals(CacheConfiguration.getCurrentVersion())) {
            log.info("get config from cache");
            result = CacheConfiguration.getEnvironment(CacheConfiguration.getExpectVersion());
        } else {
            log.info("get config from server");
            result = configService.getConfiguration(null);
            getConfigurationByRemote = true;
        }

        // No configuration means no property source; on the cache path this also leaves the
        // expected version pending.
        if (result == null) {
            return null;
        }

        for (com.eldanex.hawk.config.client.PropertySource source : result.getPropertySources()) {
            Map<String, Object> map = source.getSource();
            composite.addPropertySource(new MapPropertySource(source.getName(), map));
        }

        // Label and version are exposed as config.client.state and config.client.version, and are
        // added first so they take precedence over keys of the same name; putValue leaves blank
        // values out.
        if (StringUtils.hasText(result.getVersion())) {
            HashMap<String, Object> map = new HashMap<>(2);
            putValue(map, "config.client.state", result.getLabel());
            putValue(map, "config.client.version", result.getVersion());
            composite.addFirstPropertySource(new MapPropertySource("configClient", map));
        }

        // A fetched configuration becomes current directly; a cached one is promoted from expected
        // to current, which clears the expected version.
        if (getConfigurationByRemote) {
            CacheConfiguration.useConfigVersion(result);
        } else {
            CacheConfiguration.useExpectConfigVersion();
        }

        return composite;
    }

    /**
     * Spring Cloud calls this rather than locate; a call to locate from here would bypass the
     * retry proxy, so this call is retried itself.
     */
    @Override
    @Retryable(interceptor = "hawkConfigServerRetryInterceptor")
    public Collection<PropertySource<?>> locateCollection(Environment environment) {
        return PropertySourceLocator.locateCollection(this, environment);
    }

    private void putValue(HashMap<String, Object> map, String key, String value) {
        if (StringUtils.hasText(value)) {
            map.put(key, value);
        }
    }
}
