/*
 * Fetches a service's configuration from a hawk server over HTTP. The public getConfiguration
 * reads the client properties from ConfigClientPropertiesHolder and asks serverAddress for a
 * server. serverAddress lists the addresses registered in etcd through the shared bootstrap client
 * in EtcdClientHolder, keeps those that answer a health probe and picks one at random. The private
 * getConfiguration then requests serverUrl/name/env and parses the JSON reply into a
 * Configuration.
 */
package com.eldanex.hawk.config.client;

import com.eldanex.hawk.config.client.bootstrap.ConfigClientPropertiesHolder;
import com.eldanex.hawk.config.client.bootstrap.EtcdClientHolder;
import com.eldanex.hawk.config.client.bootstrap.config.ConfigClientProperties;
import com.eldanex.hawk.core.EtcdConfig;
import com.eldanex.hawk.core.internal.EtcdServiceImpl;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.NonNull;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.commons.util.InetUtils;
import org.springframework.cloud.commons.util.InetUtilsProperties;

public class ConfigService {
    private static final Logger log = LoggerFactory.getLogger(ConfigService.class);
    private OkHttpClient okHttpClient = null;

    public ConfigService() {
        // Shared by the health probes and the config fetch, so both give up after three seconds to
        // connect, write or read.
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(3L, TimeUnit.SECONDS)
                .writeTimeout(3L, TimeUnit.SECONDS)
                .readTimeout(3L, TimeUnit.SECONDS)
                .build();
    }

    /**
     * serverAddress throws ConfigException when no registered server is reachable, so that case
     * propagates to the caller rather than giving null.
     */
    public Configuration getConfiguration(String version) {
        ConfigClientProperties clientConfig = ConfigClientPropertiesHolder.getConfigClientPropertyHolder().copy();

        String serverUrl = serverAddress(clientConfig.getEtcdurl());
        if (StringUtils.isEmpty(serverUrl)) {
            return null;
        }
        clientConfig.setServerUrl(serverUrl);
        return getConfiguration(clientConfig, version);
    }

    private Configuration getConfiguration(ConfigClientProperties clientConfig, String version) {
        log.info("get config para : {}", clientConfig);
        String serverUrl = clientConfig.getServerUrl();
        String service = clientConfig.getName();
        String env = clientConfig.getEnv();

        // For example serverUrl host:8080, name orders and env dev give host:8080/orders/dev.
        String path = String.format("%s/%s/%s", serverUrl, service, env);
        Request.Builder requestBuilder = new Request.Builder();
        // The local host name and first non-loopback IP go into headers, and a null version is
        // sent as an empty header.
        try (InetUtils utils = new InetUtils(new InetUtilsProperties())) {
            InetUtils.HostInfo hostInfo = utils.findFirstNonLoopbackHostInfo();
            requestBuilder.url(path)
                    .header("hostName", hostInfo.getHostname())
                    .header("ip", hostInfo.getIpAddress())
                    .header("clientType", "java")
                    .header("version", version == null ? "" : version)
                    .get();
        }
        Call getConfigCall = okHttpClient.newCall(requestBuilder.build());
        // Any exception is logged and gives a null result, whether it comes from I/O, a missing
        // body, bad JSON or an empty reply that Gson maps to null.
        try {
            Response response = getConfigCall.execute();
            String configDetail = response.body().string();
            response.close();
            Gson gson = new Gson();
            Configuration configuration = gson.fromJson(configDetail, Configuration.class);
            // Strips the NamespaceConfigVersion source so it plays no part in a later diff or
            // equals.
            configuration.removeNameSpaceVersion();
            return configuration;
        } catch (Exception e) {
            log.error("Call hawk server error", e);
            return null;
        }
    }

    private String serverAddress(@NonNull String endpoint) {
        EtcdConfig conf = new EtcdConfig();
        conf.setEndpoints(endpoint);
        // The etcd client is built from the first endpoint seen and then reused, so later calls
        // with another endpoint still query that first one.
        if (EtcdClientHolder.getBootstrapEtcd() == null) {
            EtcdClientHolder.setBootstrapEtcd(new EtcdServiceImpl(conf));
        }
        // registry keys end in the server address; keep only the reachable ones
        Optional<List<String>> response = EtcdClientHolder.getBootstrapEtcd()
                .getKeys("/hawk/registry/hawk-server")
                .map(keys -> keys.stream().map(key -> key.substring(key.lastIndexOf('/') + 1))
                        .filter(this::isConnectable)
                        .collect(Collectors.toList())
                );
        if (response.isPresent() && !response.get().isEmpty()) {
            List<String> endpoints = response.get();
            // With three reachable servers, nextInt(3) returns 0, 1 or 2 with equal chance.
            int chosenIdx = new Random().nextInt(endpoints.size());
            return endpoints.get(chosenIdx);
        }
        throw new ConfigException("No hawk server found in registry");
    }

    private boolean isConnectable(String address) {
        // Any completed HTTP response counts as reachable, whatever its status; only an
        // IOException, such as a refused connection or a timeout, marks the address down.
        String path = "http://" + address + "/health/run";
        Request request = new Request.Builder().url(path).build();
        Call call = okHttpClient.newCall(request);
        Response response;
        try {
            response = call.execute();
            response.close();
            return true;
        } catch (IOException e) {
            log.error("test connect to server errror {}", address);
            return false;
        }
    }

}
