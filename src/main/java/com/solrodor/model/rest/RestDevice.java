package com.solrodor.model.rest;

import com.solrodor.model.Device;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

/**
 * The session user's paired device. Every call answers with {"device": {...}}.
 */
public interface RestDevice {

    class Wrapper {
        public Device device;

        public Wrapper() {
        }

        public Wrapper(Device device) {
            this.device = device;
        }
    }

    @POST("/devices")
    void create(@Body Wrapper wrapper, Callback<Wrapper> callback);

    @PUT("/devices/{id}")
    void update(@Path("id") String id, @Body Wrapper wrapper, Callback<Wrapper> callback);

    /**
     * The id "0" means the user's paired device, whatever its server id.
     */
    @DELETE("/devices/{id}")
    void delete(@Path("id") String id, Callback<Wrapper> callback);
}
