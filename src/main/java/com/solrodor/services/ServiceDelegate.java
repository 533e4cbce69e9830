package com.solrodor.services;

/**
 * Receives a service's results. The REST callbacks arrive on the main thread; the Bluetooth ones
 * may come from other threads.
 */
public interface ServiceDelegate {
    void serviceProgress(AbstractService service, int progress);
    void serviceFinished(AbstractService service);
    void serviceFailed(AbstractService service, String message);
}
