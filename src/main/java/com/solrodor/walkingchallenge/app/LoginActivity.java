package com.solrodor.walkingchallenge.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.solrodor.helpers.Dialogs;
import com.solrodor.model.User;
import com.solrodor.services.AbstractService;
import com.solrodor.services.ServiceDelegate;
import com.solrodor.services.stepsblock.StepsBlockService;
import com.solrodor.services.user.UserService;
import com.solrodor.walkingchallenge.app.account.AccountSettingsActivity;
import com.solrodor.walkingchallenge.app.dashboard.DashboardActivity;

/**
 * Signs a registered user in. UserService.login stores the server's user as the one local user
 * and counts the login; the steps are then reloaded from the server, as after a repeat
 * activation, before the dashboard opens.
 */
public class LoginActivity extends AppCompatActivity {

    protected static String TAG = LoginActivity.class.getSimpleName();

    private EditText email;
    private EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle("Login");

        email = (EditText) findViewById(R.id.loginEmail);
        password = (EditText) findViewById(R.id.loginPassword);

        // A user still stored from an earlier session only needs the password.
        User user = new UserService(this).getCurrentUser();
        if (user != null && savedInstanceState == null) {
            email.setText(user.getEmail());
        }

        Button loginButton = (Button) findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        findViewById(R.id.forgotPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, ForgotActivity.class));
            }
        });

        findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same extras MainActivity passes for a new user.
                Intent intent = new Intent(LoginActivity.this, AccountSettingsActivity.class);
                intent.putExtra("IsRegistration", true);
                intent.putExtra("IsLaunchScreen", true);
                startActivity(intent);
            }
        });
    }

    /**
     * The progress dialog stays up through the login and the steps refresh; each outcome closes
     * it.
     */
    private void login() {
        final Dialogs.Progress progress = new Dialogs.Progress().setProgressTitle("Logging in");
        progress.show(getSupportFragmentManager(), "LOGIN_PROGRESS");

        UserService userService = new UserService(this);
        userService.setServiceDelegate(new ServiceDelegate() {
            @Override
            public void serviceProgress(AbstractService service, int percent) {

            }

            @Override
            public void serviceFinished(AbstractService service) {
                Log.v(TAG, "login success, refreshing steps from the server");
                refreshSteps(progress);
            }

            @Override
            public void serviceFailed(AbstractService service, String message) {
                Log.v(TAG, "login failed: " + message);
                progress.dismiss();
                new Dialogs.ErrorDialog()
                        .setErrorMessage("Login Failed", message, false)
                        .show(getSupportFragmentManager(), "LOGIN_ERROR");
            }
        });
        // Sent as typed; the server answers an empty or wrong pair with its message.
        userService.login(email.getText().toString(), password.getText().toString());
    }

    /**
     * Replaces the local steps with the server's, then opens the dashboard. On failure the user
     * is logged in but stays here, as an incomplete repeat activation does.
     */
    private void refreshSteps(final Dialogs.Progress progress) {
        StepsBlockService stepsBlockService = new StepsBlockService(this);
        stepsBlockService.setServiceDelegate(new ServiceDelegate() {
            @Override
            public void serviceProgress(AbstractService service, int percent) {

            }

            @Override
            public void serviceFinished(AbstractService service) {
                progress.dismiss();
                startActivity(new Intent(LoginActivity.this, DashboardActivity.class));
                // Back from the dashboard does not return to the login form.
                finish();
            }

            @Override
            public void serviceFailed(AbstractService service, String message) {
                progress.dismiss();
                new Dialogs.ErrorDialog()
                        .setErrorMessage("Login Incomplete", message, false)
                        .show(getSupportFragmentManager(), "LOGIN_ERROR");
            }
        });
        stepsBlockService.refreshStepsBlocksFromServer();
    }
}
