/*
 * Retrofit interface that fetches an event's rankings by event name; RestModel builds it with its
 * Gson converter, which decodes the reply into RankingsList.
 */
package com.solrodor.model.rest;

import com.solrodor.model.Ranking;

import java.util.List;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;

/**
 * An event's leaderboard: the top 25 attendees by steps.
 */
public interface RestRanking {

    class RankingsList {
        private List<Ranking> rankings;

        /**
         * Returns the decoded field as it is, so null when the reply has no rankings key.
         */
        public List<Ranking> getRankings() {
            return rankings;
        }
    }

    @GET("/events/{name}/rankings")
    void get(@Path("name") String eventName, Callback<RankingsList> callback);
}
