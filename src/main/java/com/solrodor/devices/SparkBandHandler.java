package com.solrodor.devices;

/**
 * Handles the decoded frames of one SparkBand header: the frame id and the payload after it.
 */
public interface SparkBandHandler {
    void handle( SparkBand band, byte id, byte[] payload );
}
