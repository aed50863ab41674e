package com.eldanex.hawk.config.client;

/**
 * The configuration could not be fetched, e.g. no hawk server is reachable.
 */
public class ConfigException extends RuntimeException {

    public ConfigException(String message) {
        super(message);
    }
}
