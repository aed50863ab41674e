/*
 * Watches etcd for configuration publish events and turns each relevant one into an update for the
 * registered observers. Once the bean is constructed, start reads the client properties left by
 * the bootstrap locator and finds the config cluster through the bootstrap etcd client. It then
 * watches this service's publish key. On an event it checks whether this host is targeted and
 * pulls the configuration. If that differs from the one CacheConfiguration marks current, it
 * records the new one as expected and notifies observers with the differences.
 */
package com.eldanex.hawk.config.client.configwatch;

import com.eldanex.hawk.config.client.ConfigService;
import com.eldanex.hawk.config.client.Configuration;
import com.eldanex.hawk.config.client.bootstrap.ConfigClientPropertiesHolder;
import com.eldanex.hawk.config.client.bootstrap.EtcdClientHolder;
import com.eldanex.hawk.config.client.bootstrap.cache.CacheConfiguration;
import com.eldanex.hawk.config.client.bootstrap.config.ConfigClientProperties;
import com.eldanex.hawk.core.EtcdConfig;
import com.eldanex.hawk.core.WatchEvent;
import com.eldanex.hawk.core.Watcher;
import com.eldanex.hawk.core.internal.EtcdServiceImpl;
import com.google.gson.Gson;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.commons.util.InetUtils;
import org.springframework.cloud.commons.util.InetUtilsProperties;
import org.springframework.cloud.context.refresh.ContextRefresher;

public class WatchNotify implements Closeable, NotifySubject {

    private static final Logger log = LoggerFactory.getLogger(WatchNotify.class);

    private ConfigService pullConfig;
    /**
     * Set by start and cleared by close; watchConfig does nothing while it is false.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final ContextRefresher refresher;
    private Watcher watcher;
    private final List<NotifyObserver> observers = new ArrayList<>();

    public WatchNotify(ContextRefresher contextRefresher) {
        this.refresher = contextRefresher;
        pullConfig = new ConfigService();
    }

    @PostConstruct
    public void start() {
        running.compareAndSet(false, true);
        watchConfig();
    }

    private void watchConfig() {
        if (!running.get()) {
            return;
        }
        ConfigClientProperties clientConfig = ConfigClientPropertiesHolder.getConfigClientPropertyHolder();
        // Endpoints are stored per environment, so env DEV reads /hawk/config/clusters/DEV; if the
        // key is absent, nothing is watched and watcher stays null.
        Optional<String> clusterEndpoints = EtcdClientHolder.getBootstrapEtcd()
                .get("/hawk/config/clusters/" + clientConfig.getEnv());
        clusterEndpoints.ifPresent((String endpoints) -> {
            EtcdConfig config = new EtcdConfig();
            config.setEndpoints(endpoints);
            EtcdClientHolder.setConfigEtcd(new EtcdServiceImpl(config));

            log.info("begin watch config notify!");
            Optional<Watcher> response = EtcdClientHolder.getConfigEtcd()
                    .watch(String.format("/hawk/publish/%s/%s", clientConfig.getEnv(), clientConfig.getName()));
            response.ifPresent(w -> w.addListener(this::processPublishConfigNotify));
            watcher = response.orElse(null);
        });
    }

    // A "Release" publish applies to every instance; other publish types only to the listed hosts.
    private Pair<Boolean, String> isNeedPullConfig(Map<String, Object> info) {
        String publishType = info.get("publishType").toString();
        if ("Release".equalsIgnoreCase(publishType)) {
            return new Pair<>(true, null);
        }
        List<String> hosts = (List) info.get("hosts");
        try (InetUtils utils = new InetUtils(new InetUtilsProperties())) {
            String ip = utils.findFirstNonLoopbackAddress().getHostAddress();
            if (hosts.contains(ip)) {
                if ("Instance".equalsIgnoreCase(publishType)) {
                    return new Pair<>(true, info.get("version").toString());
                }
                return new Pair<>(true, null);
            }
        }
        return new Pair<>(false, null);
    }

    private void processPublishConfigNotify(List<WatchEvent> watchEvents) {
        log.info("receive change notify");
        // Only the first event of a batch is read; its JSON value is parsed into a map holding
        // publishType, hosts and version.
        WatchEvent publishEvent = watchEvents.get(0);
        Gson gson = new Gson();
        Map<String, Object> info = gson.fromJson(publishEvent.getKv().getValue(), Map.class);
        Pair<Boolean, String> pair = isNeedPullConfig(info);

        if (pair.getLeft()) {
            Configuration remoteConfiguration = null;
            try {
                // The right of the pair is the version to request, null unless an Instance publish
                // named one; a failed pull is logged and treated like no change.
                remoteConfiguration = pullConfig.getConfiguration(pair.getRight());
            } catch (Exception e) {
                log.error("pull config error", e);
            }
            Configuration nowUsedConfiguration = CacheConfiguration.getEnvironment(CacheConfiguration.getCurrentVersion());
            // A fetched configuration equal to the current cached one triggers no notification, so
            // republishing what is already applied causes no refresh.
            if (remoteConfiguration != null && !remoteConfiguration.equals(nowUsedConfiguration)) {
                log.info("receive notify begin refresh");
                // Recorded before observers run, so a refresh they trigger finds the expected
                // version in the cache and the locator serves it without another server call.
                CacheConfiguration.expectUsedConfigVersion(remoteConfiguration);
                // With no current configuration cached, there is no old version and every key is added.
                ConfigUpdateInfo updateInfo = new ConfigUpdateInfo(nowUsedConfiguration == null ? null : nowUsedConfiguration.labelVersion(),
                        remoteConfiguration.labelVersion(), remoteConfiguration,
                        (nowUsedConfiguration == null ? new Configuration(remoteConfiguration.getName()) : nowUsedConfiguration).diff(remoteConfiguration));
                notifyObservers(updateInfo);
            } else {
                log.info("no change so no notify");
            }
        }
    }

    @Override
    public void close() {
        running.compareAndSet(true, false);
        if (watcher != null) {
            watcher.stopWatch();
        }
    }

    @Override
    public void registerObserver(NotifyObserver notifyObserver) {
        observers.add(notifyObserver);
    }

    @Override
    public void notifyObservers(ConfigUpdateInfo configUpdateInfo) {
        // Observers run synchronously, in registration order, on the calling thread.
        for (NotifyObserver notifyObserver : observers) {
            notifyObserver.updateContext(configUpdateInfo);
        }
    }

    /**
     * Refreshing reloads the bootstrap property sources, during which the locator applies the
     * expected version recorded on notification.
     */
    public void updateSpringContext() {
        refresher.refresh();
    }
}
