package com.solrodor.model.rest;

import com.solrodor.model.Stat;

import java.util.List;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;

/**
 * An event's statistics.
 */
public interface RestStat {

    class StatsList {
        private List<Stat> stats;

        /**
         * The first stat of the reply, or null when there is none.
         */
        public Stat getStat() {
            if (stats == null || stats.isEmpty()) {
                return null;
            }
            return stats.get(0);
        }
    }

    @GET("/events/{name}/stats")
    void get(@Path("name") String eventName, Callback<StatsList> callback);
}
