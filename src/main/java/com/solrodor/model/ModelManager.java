/*
 * Lazily created singleton that owns the app's single database helper and REST client. Both are
 * built from the application context, so no Activity is held. refreshRestModel replaces only the
 * REST client.
 */
package com.solrodor.model;

import android.content.Context;

import com.solrodor.model.rest.RestModel;

public class ModelManager {

    private HekaModel model;
    private RestModel rest;
    private Context context;

    private static ModelManager ourInstance;

    public static synchronized ModelManager getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new ModelManager(context.getApplicationContext());
        }
        return ourInstance;
    }

    private ModelManager(Context context) {
        this.context = context.getApplicationContext();
        this.model = new HekaModel(this.context);
        // Opening the database here runs onCreate or onUpgrade at startup instead of on first DAO
        // use.
        this.model.getWritableDatabase();

        rest = new RestModel(this.context);
    }

    public HekaModel getModel() {
        return model;
    }

    public RestModel getRest() {
        return rest;
    }

    public void refreshRestModel() {
        // Callers that kept the previous RestModel go on using it.
        rest = new RestModel(context);
    }
}
