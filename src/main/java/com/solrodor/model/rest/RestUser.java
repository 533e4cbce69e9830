package com.solrodor.model.rest;

import com.solrodor.model.User;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

/**
 * User calls. Every body is a user wrapped as {"user": {...}}. create and login answer with a
 * session cookie, which the other calls need.
 */
public interface RestUser {

    class Wrapper {
        public User user;

        public Wrapper() {
        }

        public Wrapper(User user) {
            this.user = user;
        }
    }

    @POST("/users")
    void create(@Body Wrapper wrapper, Callback<Wrapper> callback);

    @PUT("/users/{id}")
    void update(@Path("id") String id, @Body Wrapper wrapper, Callback<Wrapper> callback);

    /**
     * Sends user {email, password}; answers with the stored user, its paired device and active
     * attendance.
     */
    @POST("/users/sign_in")
    void login(@Body Wrapper wrapper, Callback<Wrapper> callback);

    /**
     * Sends user {activationCode}; answers with the user and its new active attendance.
     */
    @POST("/users/activate")
    void activate(@Body Wrapper wrapper, Callback<Wrapper> callback);

    @POST("/users/activation_code")
    void requestPersonalActivationCode(@Body Wrapper wrapper, Callback<Response> callback);

    /**
     * Sends user {email}; the server emails a reset code to that address.
     */
    @POST("/users/password")
    void emailResetToken(@Body Wrapper wrapper, Callback<Response> callback);

    /**
     * Sends user {email, resetPasswordToken, password, passwordConfirmation}.
     */
    @PUT("/users/password")
    void resetPassword(@Body Wrapper wrapper, Callback<Response> callback);
}
