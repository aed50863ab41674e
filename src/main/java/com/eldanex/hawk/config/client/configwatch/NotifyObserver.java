/*
 * Callback that receives each configuration change a subject publishes.
 */
package com.eldanex.hawk.config.client.configwatch;

public interface NotifyObserver {
    void updateContext(ConfigUpdateInfo configUpdateInfo);
}
