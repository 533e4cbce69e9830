package com.solrodor.model.rest;

/**
 * Reply of the QR call: {"booster": N} for a booster code, or {"booster": 0, "rank": {"rank": R,
 * "total": T}} for the rank request.
 */
public class AnalyzeQRResponse {
    private int booster;
    private Rank rank;

    /**
     * The user's place in the event and total steps.
     */
    public static class Rank {
        public int rank;
        public int total;
    }

    public int getBooster() {
        return booster;
    }

    /**
     * Null unless the rank was asked for.
     */
    public Rank getRank() {
        return rank;
    }
}
