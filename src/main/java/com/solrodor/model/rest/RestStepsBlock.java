package com.solrodor.model.rest;

import com.solrodor.model.StepsBlock;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

/**
 * The session user's steps blocks on the server.
 */
public interface RestStepsBlock {

    class Wrapper {
        public StepsBlock stepsBlock;

        public Wrapper() {
        }

        public Wrapper(StepsBlock stepsBlock) {
            this.stepsBlock = stepsBlock;
        }
    }

    class StepsBlockList {
        private List<StepsBlock> stepsBlocks;

        /**
         * Never null: a reply without the list gives an empty one.
         */
        public List<StepsBlock> getStepsBlocks() {
            if (stepsBlocks == null) {
                stepsBlocks = new ArrayList<StepsBlock>();
            }
            return stepsBlocks;
        }
    }

    /**
     * Answers with the block as stored, carrying its new server id.
     */
    @POST("/steps_blocks")
    void create(@Body Wrapper wrapper, Callback<Wrapper> callback);

    @GET("/steps_blocks")
    void get(Callback<StepsBlockList> callback);

    /**
     * The blocks that start at or after from. Retrofit sends the date as Date.toString().
     */
    @GET("/steps_blocks")
    void getFrom(@Query("from") Date from, Callback<StepsBlockList> callback);
}
