package com.eldanex.hawk.core.internal;

import com.eldanex.hawk.core.EtcdConfig;
import com.eldanex.hawk.core.WatchEvent;
import com.eldanex.hawk.core.Watcher;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.Client;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThat;

/**
 * Against the etcd on 127.0.0.1:2379 (run-tests.sh starts one).
 */
class EtcdServiceImplTest {
    private static final String PREFIX = "/hawk-test/" + UUID.randomUUID();
    private static Client etcd;
    private static EtcdServiceImpl service;

    @BeforeAll
    static void connect() {
        etcd = Client.builder().endpoints("http://127.0.0.1:2379").build();
        EtcdConfig config = new EtcdConfig();
        config.setEndpoints("http://127.0.0.1:2379");
        service = new EtcdServiceImpl(config);
    }

    @AfterAll
    static void close() {
        etcd.close();
    }

    static void put(String key, String value) throws Exception {
        etcd.getKVClient().put(ByteSequence.from(key, UTF_8), ByteSequence.from(value, UTF_8)).get();
    }

    @Test
    void getsValuesAndKeysUnderPrefix() throws Exception {
        put(PREFIX + "/keys/a", "1");
        put(PREFIX + "/keys/b", "2");

        assertThat(service.get(PREFIX + "/keys/b")).contains("2");
        assertThat(service.get(PREFIX + "/keys/missing")).isEmpty();
        assertThat(service.getKeys(PREFIX + "/keys").orElseThrow())
                .containsExactlyInAnyOrder(PREFIX + "/keys/a", PREFIX + "/keys/b");
        assertThat(service.getKeys(PREFIX + "/none").orElseThrow()).isEmpty();
    }

    @Test
    void watchSeesPutsUntilStopped() throws Exception {
        BlockingQueue<String> values = new LinkedBlockingQueue<>();
        Watcher watcher = service.watch(PREFIX + "/watched").orElseThrow();
        watcher.addListener((List<WatchEvent> events) -> events.forEach(e -> values.add(e.getKv().getValue())));
        Thread.sleep(300);

        put(PREFIX + "/watched", "{\"publishType\":\"Release\"}");
        assertThat(values.poll(5, TimeUnit.SECONDS)).isEqualTo("{\"publishType\":\"Release\"}");

        watcher.stopWatch();
        put(PREFIX + "/watched", "after stop");
        assertThat(Optional.ofNullable(values.poll(1, TimeUnit.SECONDS))).isEmpty();
    }
}
