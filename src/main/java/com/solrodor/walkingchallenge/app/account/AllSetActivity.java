/*
 * Bare activity whose whole screen is the activity_all_set layout; it holds no fields and handles
 * no input itself.
 */
package com.solrodor.walkingchallenge.app.account;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.solrodor.walkingchallenge.app.R;

/**
 * Hosts AllSetActivityFragment, which its layout holds.
 */
public class AllSetActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_set);
    }
}
