package com.eldanex.hawk.core;

import java.util.List;
import java.util.Optional;

/**
 * The etcd operations the config client uses; empty results stand for a missing key or a failed
 * call.
 */
public interface EtcdService {

    /**
     * The full keys that start with the prefix.
     */
    Optional<List<String>> getKeys(String prefix);

    Optional<String> get(String key);

    Optional<Watcher> watch(String key);
}
