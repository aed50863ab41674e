package com.eldanex.hawk.config.client;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static com.eldanex.hawk.config.client.ConfigurationChange.ConfigUpdateType.ADD;
import static com.eldanex.hawk.config.client.ConfigurationChange.ConfigUpdateType.REMOVE;
import static com.eldanex.hawk.config.client.ConfigurationChange.ConfigUpdateType.UPDATA;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

class ConfigurationTest {

    static Configuration config(String version, PropertySource... sources) {
        Configuration configuration = new Configuration("demo", new String[]{"DEV"}, "master", version);
        for (PropertySource source : sources) {
            configuration.add(source);
        }
        return configuration;
    }

    @Test
    void equalRegardlessOfSourceOrderAndVersion() {
        PropertySource app = new PropertySource("app", Map.of("greeting", "hello"));
        PropertySource db = new PropertySource("db", Map.of("url", "jdbc:h2:mem"));
        Configuration one = config("1", app, db);
        Configuration other = config("2", db, app);

        assertThat(one).isEqualTo(other);
        assertThat(one.hashCode()).isEqualTo(other.hashCode());
        assertThat(one).isNotEqualTo(config("1", app, new PropertySource("db", Map.of("url", "x"))));
        assertThat(one).isNotEqualTo(config("1", app));
    }

    @Test
    void namespaceVersionEntryIsDropped() {
        Configuration fetched = config("2", new PropertySource("app", Map.of("greeting", "hello")),
                new PropertySource("NamespaceConfigVersion", Map.of("app", "2")));
        fetched.removeNameSpaceVersion();

        assertThat(fetched).isEqualTo(config("1", new PropertySource("app", Map.of("greeting", "hello"))));
    }

    @Test
    void diffListsUpdatedRemovedAndAddedKeys() {
        Configuration now = config("1", new PropertySource("app",
                Map.of("greeting", "hello", "old", "x", "a#b", "1")));
        Configuration next = config("2", new PropertySource("app",
                Map.of("greeting", "hi", "new", "y", "a#b", "2")));

        List<ConfigurationChange> diffs = now.diff(next);

        assertThat(diffs).extracting(ConfigurationChange::getNamespace, ConfigurationChange::getKey,
                        ConfigurationChange::getNowValue, ConfigurationChange::getNewValue,
                        ConfigurationChange::getConfigUpdateType)
                .containsExactlyInAnyOrder(
                        tuple("app", "greeting", "hello", "hi", UPDATA),
                        tuple("app", "a#b", "1", "2", UPDATA),
                        tuple("app", "old", "x", null, REMOVE),
                        tuple("app", "new", null, "y", ADD));
    }
}
