package com.solrodor.services;

import android.content.Context;

import com.solrodor.model.HekaModel;
import com.solrodor.model.ModelManager;
import com.solrodor.model.rest.RestError;
import com.solrodor.model.rest.RestModel;

import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class AbstractService {

    protected ServiceDelegate delegate = null;

    private Context context;

    public AbstractService(Context context) {
        this.context = context;
    }

    protected RestModel getRest() {
        return ModelManager.getInstance(this.context).getRest();
    }

    protected HekaModel getModel() {
        return ModelManager.getInstance(this.context).getModel();
    }

    public void setServiceDelegate(ServiceDelegate delegate) {
        this.delegate = delegate;
    }

    public Context getContext() {
        return this.context;
    }


    /**
     * Returns the server's RestError message only when the response status equals the expected
     * one. With no response at all, any other status, or a body that holds no RestError, it falls
     * back to Retrofit's localized message.
     */
    protected String getErrorMessage(int status, RetrofitError error) {
        String defaultMessage = error.getLocalizedMessage();
        Response resp = error.getResponse();
        if (resp == null) {
            return defaultMessage;
        }

        int errorStatus = resp.getStatus();
        if (errorStatus == status) {
            try {
                RestError restError = (RestError) error.getBodyAs(RestError.class);
                if (restError != null) return restError.message;
            } catch (RuntimeException unreadableBody) {
                // Retrofit wraps the converter's failure; the default message is shown instead.
            }
        }
        return defaultMessage;
    }

}
