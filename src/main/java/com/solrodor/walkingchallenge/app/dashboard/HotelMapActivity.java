/*
 * Bare activity whose whole screen is the activity_hotel_map layout, set in onCreate; it holds no
 * fields and handles no results of its own.
 */
package com.solrodor.walkingchallenge.app.dashboard;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.solrodor.walkingchallenge.app.R;

/**
 * Hosts HotelMapActivityFragment, which its layout holds.
 */
public class HotelMapActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_map);
    }
}
