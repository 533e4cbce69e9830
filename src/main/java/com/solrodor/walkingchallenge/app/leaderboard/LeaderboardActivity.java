/*
 * Shows the leaderboard screen and titles it with the current user's active event. It walks from
 * user to attendance to event and falls back to "Leaderboard" when any of them is missing.
 */
package com.solrodor.walkingchallenge.app.leaderboard;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.solrodor.model.Attendance;
import com.solrodor.model.Event;
import com.solrodor.model.User;
import com.solrodor.services.user.UserService;
import com.solrodor.walkingchallenge.app.R;

public class LeaderboardActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leaderboard);

        String title = getEventTitle();
        setTitle(title == null ? "Leaderboard" : title);
    }

    /**
     * Returns null as soon as a link in the chain is null, which onCreate turns into the default
     * title.
     */
    private String getEventTitle() {
        UserService userService = new UserService(this);
        User user = userService.getCurrentUser();
        if (user == null) return null;

        Attendance attendance = user.getActiveAttendance();
        if (attendance == null) return null;

        Event event = attendance.getEvent();
        if (event == null) return null;

        return event.getTitle();
    }
}
