package com.eldanex.hawk.config.client.bootstrap;

import com.eldanex.hawk.config.client.ConfigException;
import com.eldanex.hawk.config.client.HawkTestSupport;

import java.util.Map;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.core.env.Environment;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Jobs 1 and 2: a Spring Boot application with bootstrap on, leaving env and etcd endpoints to
 * the defaults (DEV, etcd on localhost).
 */
@ExtendWith(OutputCaptureExtension.class)
class BootstrapFetchTest {
    private HawkTestSupport hawk;

    @BeforeEach
    void setUp() throws Exception {
        hawk = new HawkTestSupport();
        hawk.serve("2", Map.of("greeting", "hello"));
    }

    @AfterEach
    void tearDown() throws Exception {
        hawk.close();
    }

    @Test
    void fetchesFromReachableServerIntoEnvironment() throws Exception {
        for (int deadPort = 1; deadPort <= 3; deadPort++) {
            hawk.register("127.0.0.1:" + deadPort);
        }
        hawk.register("127.0.0.1:" + hawk.server.getPort());

        try (ConfigurableApplicationContext context = HawkTestSupport.startApplication()) {
            Environment environment = context.getEnvironment();
            assertThat(environment.getProperty("greeting")).isEqualTo("hello");
            assertThat(environment.getProperty("config.client.version")).isEqualTo("2");
            assertThat(environment.getProperty("config.client.state")).isEqualTo("master");
        }
        RecordedRequest query = hawk.queries.get(0);
        assertThat(query.getPath()).isEqualTo("/config/v1/query/demo/DEV");
        assertThat(query.getHeader("clientType")).isEqualTo("java");
        assertThat(query.getHeader("version")).isEmpty();
        assertThat(query.getHeader("hostName")).isNotEmpty();
        assertThat(query.getHeader("ip")).isNotEmpty();
    }

    @Test
    void noServerRegisteredFailsAfterRetries(CapturedOutput output) {
        assertThatThrownBy(HawkTestSupport::startApplication)
                .satisfies(e -> assertThat(NestedExceptionUtils.getMostSpecificCause(e))
                        .isInstanceOf(ConfigException.class)
                        .hasMessage("No hawk server found in registry"));
        assertThat(output.getAll().split("get config from server", -1)).hasSizeGreaterThan(2);
    }
}
