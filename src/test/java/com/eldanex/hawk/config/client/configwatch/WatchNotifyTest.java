package com.eldanex.hawk.config.client.configwatch;

import com.eldanex.hawk.config.client.ConfigurationChange;
import com.eldanex.hawk.config.client.HawkTestSupport;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.cloud.commons.util.InetUtils;
import org.springframework.cloud.commons.util.InetUtilsProperties;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;

import static com.eldanex.hawk.config.client.ConfigurationChange.ConfigUpdateType.ADD;
import static com.eldanex.hawk.config.client.ConfigurationChange.ConfigUpdateType.REMOVE;
import static com.eldanex.hawk.config.client.ConfigurationChange.ConfigUpdateType.UPDATA;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

/**
 * Jobs 3, 4 and 5: publish events in etcd reach the observers of a running application, which
 * refreshes from the cache, until its context is closed. Events of one watch are handled in order,
 * so the first notification shows that the publishes before it notified nobody. Each publish waits
 * for the one before, as only the first event of a batch is read.
 */
@ExtendWith(OutputCaptureExtension.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WatchNotifyTest {
    private static final String PUBLISH_KEY = "/hawk/publish/DEV/demo";
    private static final Map<String, String> VERSION_1 = Map.of("greeting", "hello", "farewell", "goodbye");
    private final BlockingQueue<ConfigUpdateInfo> notified = new LinkedBlockingQueue<>();
    private HawkTestSupport hawk;
    private ConfigurableApplicationContext context;

    @BeforeEach
    void start() throws Exception {
        hawk = new HawkTestSupport();
        hawk.register("127.0.0.1:" + hawk.server.getPort());
        hawk.put("/hawk/config/clusters/DEV", "http://127.0.0.1:2379");
    }

    private void startApplication() throws Exception {
        context = HawkTestSupport.startApplication();
        context.getBean(WatchNotify.class).registerObserver(notified::add);
        Thread.sleep(1000);
    }

    @AfterEach
    void stop() throws Exception {
        context.close();
        hawk.close();
    }

    /**
     * Runs first, while no configuration of this JVM's process-wide cache is in use, and leaves
     * version 1 in use, as the other tests find it after their start.
     */
    @Test
    @Order(1)
    void notifiesWhenTheBootstrapFetchAddedNothing() throws Exception {
        startApplication();
        hawk.serve("1", VERSION_1);
        hawk.put(PUBLISH_KEY, "{\"publishType\":\"Release\"}");

        ConfigUpdateInfo info = notified.poll(10, TimeUnit.SECONDS);
        assertThat(info).isNotNull();
        assertThat(info.getNowVersion()).isNull();
        assertThat(info.getDiffs()).extracting(ConfigurationChange::getKey, ConfigurationChange::getConfigUpdateType)
                .containsExactlyInAnyOrder(tuple("greeting", ADD), tuple("farewell", ADD));
        context.getBean(WatchNotify.class).updateSpringContext();
        assertThat(context.getEnvironment().getProperty("greeting")).isEqualTo("hello");
    }

    @Test
    void notifiesRealChangesAndRefreshesFromCache(CapturedOutput output) throws Exception {
        hawk.serve("1", VERSION_1);
        startApplication();
        String ip;
        try (InetUtils utils = new InetUtils(new InetUtilsProperties())) {
            ip = utils.findFirstNonLoopbackAddress().getHostAddress();
        }
        publish(output, "{\"publishType\":\"Release\"}", "no change so no notify", 1);
        publish(output, "{\"publishType\":\"Gray\",\"hosts\":[\"203.0.113.9\"]}", "receive change notify", 2);
        publish(output, "{\"publishType\":\"Instance\",\"hosts\":[\"" + ip + "\"],\"version\":\"1\"}",
                "receive change notify", 3);
        hawk.serve("2", Map.of("greeting", "hi", "added", "yes"));
        hawk.put(PUBLISH_KEY, "{\"publishType\":\"Release\"}");

        ConfigUpdateInfo info = notified.poll(10, TimeUnit.SECONDS);
        assertThat(info).isNotNull();
        assertThat(info.getNowVersion()).isEqualTo("master1");
        assertThat(info.getNewVersion()).isEqualTo("master2");
        assertThat(info.getDiffs()).extracting(ConfigurationChange::getKey, ConfigurationChange::getConfigUpdateType)
                .containsExactlyInAnyOrder(tuple("greeting", UPDATA), tuple("farewell", REMOVE), tuple("added", ADD));
        // start, Release without change, Instance pinned to 1, Release: the Gray one pulled nothing
        assertThat(hawk.queries).extracting(query -> query.getHeader("version"))
                .containsExactly("", "", "1", "");

        context.getBean(WatchNotify.class).updateSpringContext();
        Environment environment = context.getEnvironment();
        assertThat(environment.getProperty("greeting")).isEqualTo("hi");
        assertThat(environment.getProperty("farewell")).isNull();
        assertThat(environment.getProperty("config.client.version")).isEqualTo("2");
        assertThat(hawk.queries).hasSize(4);
        assertThat(notified).isEmpty();
    }

    /**
     * Publishes, then waits until the log shows the event handled, so that the next one comes apart.
     */
    private void publish(CapturedOutput output, String event, String logged, int times) throws Exception {
        hawk.put(PUBLISH_KEY, event);
        for (int i = 0; i < 100 && output.getOut().split(logged, -1).length <= times; i++) {
            Thread.sleep(100);
        }
    }

    @Test
    void closingTheContextStopsTheWatch() throws Exception {
        hawk.serve("1", VERSION_1);
        startApplication();
        context.close();
        hawk.serve("2", Map.of("greeting", "hi", "added", "yes"));
        hawk.put(PUBLISH_KEY, "{\"publishType\":\"Release\"}");

        assertThat(notified.poll(2, TimeUnit.SECONDS)).isNull();
        assertThat(hawk.queries).extracting(RecordedRequest::getPath).containsExactly("/config/v1/query/demo/DEV");
    }
}
