package com.eldanex.hawk.core;

import java.util.List;
import java.util.function.Consumer;

/**
 * A running watch of one key; each listener gets the events of every change in the order etcd
 * sends them.
 */
public interface Watcher {

    void addListener(Consumer<List<WatchEvent>> listener);

    void stopWatch();
}
