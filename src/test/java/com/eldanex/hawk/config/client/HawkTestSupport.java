package com.eldanex.hawk.config.client;

import com.google.gson.Gson;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.Client;
import io.etcd.jetcd.options.DeleteOption;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The real etcd on 127.0.0.1:2379 and a server on loopback playing the hawk server for service
 * "demo": it answers with the version asked for, else the latest one put, or 404 while none is.
 */
public class HawkTestSupport extends Dispatcher implements AutoCloseable {
    public final Client etcd = Client.builder().endpoints("http://127.0.0.1:2379").build();
    public final MockWebServer server = new MockWebServer();
    public final List<RecordedRequest> queries = new CopyOnWriteArrayList<>();
    private final Map<String, Map<String, String>> versions = new ConcurrentHashMap<>();
    private volatile String latest;

    public HawkTestSupport() throws Exception {
        clearEtcd();
        server.setDispatcher(this);
        server.start();
    }

    public void serve(String version, Map<String, String> properties) {
        versions.put(version, properties);
        latest = version;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if (!request.getPath().startsWith("/config/v1/query/")) {
            return new MockResponse().setBody("UP");
        }
        queries.add(request);
        String asked = request.getHeader("version");
        String version = asked == null || asked.isEmpty() ? latest : asked;
        if (version == null) {
            return new MockResponse().setResponseCode(404);
        }
        return new MockResponse().setBody(new Gson().toJson(Map.of("name", "demo", "profiles", List.of("DEV"),
                "label", "master", "version", version, "propertySources", List.of(
                        Map.of("name", "app", "source", versions.get(version)),
                        Map.of("name", "NamespaceConfigVersion", "source", Map.of("app", version))))));
    }

    public void register(String address) throws Exception {
        put("/hawk/registry/hawk-server/" + address, "");
    }

    public void put(String key, String value) throws Exception {
        etcd.getKVClient().put(ByteSequence.from(key, UTF_8), ByteSequence.from(value, UTF_8)).get();
    }

    public static ConfigurableApplicationContext startApplication() {
        return new SpringApplicationBuilder(Application.class).web(WebApplicationType.NONE).run();
    }

    @Override
    public void close() throws Exception {
        clearEtcd();
        etcd.close();
        server.shutdown();
    }

    /**
     * Removes the keys of the hawk registry, config clusters and publish events.
     */
    private void clearEtcd() throws Exception {
        for (String prefix : List.of("/hawk/registry/hawk-server/", "/hawk/config/clusters/", "/hawk/publish/")) {
            etcd.getKVClient().delete(ByteSequence.from(prefix, UTF_8),
                    DeleteOption.newBuilder().isPrefix(true).build()).get();
        }
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class Application {
    }
}
