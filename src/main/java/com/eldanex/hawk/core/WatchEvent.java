package com.eldanex.hawk.core;

import java.util.Map;

/**
 * One change of a watched key: its key and value after the change (the value is empty for a
 * delete).
 */
public class WatchEvent {
    private final Map.Entry<String, String> kv;

    public WatchEvent(Map.Entry<String, String> kv) {
        this.kv = kv;
    }

    public Map.Entry<String, String> getKv() {
        return kv;
    }
}
