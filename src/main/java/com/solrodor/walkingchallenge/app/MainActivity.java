package com.solrodor.walkingchallenge.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.solrodor.services.user.UserService;
import com.solrodor.walkingchallenge.app.account.AccountSettingsActivity;

public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Decide which activity to launch --> normal login, or account creation
        UserService userService = new UserService(this);
        Intent intent;
        // The counter comes from UserService.recordLogin. A fresh install or cleared app data
        // gives 0, which sends the user to registration.
        if (userService.getNumLogins() > 0) {
            // user has logged in previously, go to the login screen
            intent = new Intent(this, LoginActivity.class);
        } else {
            // no previous login, go to account registration
            intent = new Intent(this, AccountSettingsActivity.class);
            intent.putExtra("IsRegistration", true);
            intent.putExtra("IsLaunchScreen", true);
        }
        startActivity(intent);
        // Finishing here keeps this screen out of the back stack, so Back does not return to it.
        finish();
    }
}
