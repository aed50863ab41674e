/*
 * Keeps observers and pushes each configuration change to all of them.
 */
package com.eldanex.hawk.config.client.configwatch;

public interface NotifySubject {
    void registerObserver(NotifyObserver notifyObserver);

    void notifyObservers(ConfigUpdateInfo configUpdateInfo);
}
