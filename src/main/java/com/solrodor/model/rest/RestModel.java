package com.solrodor.model.rest;

import android.content.Context;
import android.util.Log;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.j256.ormlite.dao.ForeignCollection;
import com.solrodor.walkingchallenge.app.R;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

/**
 * The app's REST client. The server's address is the string resource rest_endpoint. The server
 * keeps the session in a cookie, which this model holds in memory in a CookieManager installed as
 * the default CookieHandler, so every HTTP connection of the app sends it back.
 */
public class RestModel {

    private static final String TAG = RestModel.class.getSimpleName();

    /**
     * The one Gson for all bodies, on the app's side and the stub server's. Dates travel as
     * yyyy-MM-dd'T'HH:mm:ss.SSSZ. ORMLite's foreign collections (Attendance.steps) are skipped,
     * so Gson never walks into the database.
     */
    public static final Gson GSON = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    return ForeignCollection.class.isAssignableFrom(f.getDeclaredClass());
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    return false;
                }
            })
            .create();

    /**
     * One cookie store for the process, so a RestModel made again by
     * ModelManager.refreshRestModel keeps the session.
     */
    private static final CookieManager COOKIE_MANAGER = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

    private RestUser restUser;
    private RestDevice restDevice;
    private RestStepsBlock restStepsBlock;
    private RestStat restStat;
    private RestRanking restRanking;
    private RestAnalyzeQR restAnalyzeQR;

    public RestModel(Context context) {
        // Installed again by each new model, in case something else replaced the default.
        CookieHandler.setDefault(COOKIE_MANAGER);

        String endpoint = context.getString(R.string.rest_endpoint);
        Log.i(TAG, "REST endpoint " + endpoint);

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(endpoint)
                .setConverter(new GsonConverter(GSON))
                .build();

        restUser = restAdapter.create(RestUser.class);
        restDevice = restAdapter.create(RestDevice.class);
        restStepsBlock = restAdapter.create(RestStepsBlock.class);
        restStat = restAdapter.create(RestStat.class);
        restRanking = restAdapter.create(RestRanking.class);
        restAnalyzeQR = restAdapter.create(RestAnalyzeQR.class);
    }

    public RestUser getRestUser() {
        return restUser;
    }

    public RestDevice getRestDevice() {
        return restDevice;
    }

    public RestStepsBlock getRestStepsBlock() {
        return restStepsBlock;
    }

    public RestStat getRestStat() {
        return restStat;
    }

    public RestRanking getRestRanking() {
        return restRanking;
    }

    public RestAnalyzeQR getRestAnalyzeQR() {
        return restAnalyzeQR;
    }

    /**
     * Drops the session cookie (and any other), so the next calls are made signed out.
     */
    public void forgetCookies() {
        COOKIE_MANAGER.getCookieStore().removeAll();
        Log.i(TAG, "Cookies forgotten");
    }
}
