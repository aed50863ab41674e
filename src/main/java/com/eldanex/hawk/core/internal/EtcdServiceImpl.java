package com.eldanex.hawk.core.internal;

import com.eldanex.hawk.core.EtcdConfig;
import com.eldanex.hawk.core.EtcdService;
import com.eldanex.hawk.core.WatchEvent;
import com.eldanex.hawk.core.Watcher;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.Client;
import io.etcd.jetcd.KeyValue;
import io.etcd.jetcd.Watch;
import io.etcd.jetcd.options.GetOption;

import java.util.AbstractMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * EtcdService on jetcd: one client per instance, for the cluster that the config names.
 */
public class EtcdServiceImpl implements EtcdService {
    private static final Logger log = LoggerFactory.getLogger(EtcdServiceImpl.class);
    private static final long TIMEOUT_SECONDS = 5L;
    private final Client client;

    public EtcdServiceImpl(EtcdConfig config) {
        client = Client.builder().endpoints(config.getEndpoints().split(",")).build();
    }

    @Override
    public Optional<List<String>> getKeys(String prefix) {
        return range(prefix, GetOption.builder().isPrefix(true).withKeysOnly(true).build())
                .map(kvs -> kvs.stream().map(kv -> kv.getKey().toString(UTF_8)).collect(Collectors.toList()));
    }

    @Override
    public Optional<String> get(String key) {
        return range(key, GetOption.DEFAULT)
                .filter(kvs -> !kvs.isEmpty())
                .map(kvs -> kvs.get(0).getValue().toString(UTF_8));
    }

    private Optional<List<KeyValue>> range(String key, GetOption option) {
        try {
            return Optional.of(client.getKVClient().get(ByteSequence.from(key, UTF_8), option)
                    .get(TIMEOUT_SECONDS, TimeUnit.SECONDS).getKvs());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Optional.empty();
        } catch (ExecutionException | TimeoutException e) {
            log.error("etcd get {} error", key, e);
            return Optional.empty();
        }
    }

    @Override
    public Optional<Watcher> watch(String key) {
        return Optional.of(new EtcdWatcher(client.getWatchClient(), key));
    }

    /**
     * jetcd calls the listeners on this client's own event loop, one response at a time. They may
     * block there (the config client's etcd calls go through another client), which holds back
     * only this client's traffic.
     */
    private static class EtcdWatcher implements Watcher {
        private final List<Consumer<List<WatchEvent>>> listeners = new CopyOnWriteArrayList<>();
        private final Watch.Watcher watcher;

        EtcdWatcher(Watch watch, String key) {
            watcher = watch.watch(ByteSequence.from(key, UTF_8), Watch.listener(response -> {
                List<WatchEvent> events = response.getEvents().stream()
                        .map(e -> new WatchEvent(new AbstractMap.SimpleImmutableEntry<>(
                                e.getKeyValue().getKey().toString(UTF_8),
                                e.getKeyValue().getValue().toString(UTF_8))))
                        .collect(Collectors.toList());
                listeners.forEach(listener -> listener.accept(events));
            }));
        }

        @Override
        public void addListener(Consumer<List<WatchEvent>> listener) {
            listeners.add(listener);
        }

        @Override
        public void stopWatch() {
            watcher.close();
        }
    }
}
