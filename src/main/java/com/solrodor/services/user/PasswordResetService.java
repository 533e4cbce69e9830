package com.solrodor.services.user;

import android.content.Context;
import android.util.Log;

import com.solrodor.model.User;
import com.solrodor.model.rest.RestUser;
import com.solrodor.services.AbstractService;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The two steps of a forgotten password: the server emails a reset code, then the code is sent
 * back with the new password. Nothing is stored locally. Results go to the delegate; with no
 * delegate set they are only logged.
 */
public class PasswordResetService extends AbstractService {
    private final static String TAG = PasswordResetService.class.getSimpleName();

    public PasswordResetService(Context context) {
        super(context);
    }

    public void emailResetToken(String email) {
        RestUser restUser = getRest().getRestUser();
        // A fresh User carries only the email to the server.
        User u = new User();
        u.setEmail(email);
        restUser.emailResetToken(new RestUser.Wrapper(u), reportTo("Email reset token failed"));
    }

    public void resetPassword(String email, String token, String password, String confirmation) {
        RestUser restUser = getRest().getRestUser();
        User u = new User();
        u.setEmail(email);
        u.setResetPasswordToken(token);
        u.setPassword(password);
        u.setPasswordConfirmation(confirmation);
        restUser.resetPassword(new RestUser.Wrapper(u), reportTo("Password reset failed"));
    }

    /**
     * Both calls answer alike: finished, or failed with the server's message.
     */
    private Callback<Response> reportTo(final String failure) {
        return new Callback<Response>() {
            @Override
            public void success(Response result, Response response) {
                if(delegate != null) {
                    delegate.serviceFinished(PasswordResetService.this);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, failure, error);
                if(delegate != null) {
                    delegate.serviceFailed(PasswordResetService.this, getErrorMessage(422, error));
                }
            }
        };
    }
}
