/*
 * Hosts the leaderboard list inside a pull-to-refresh container and gives the list a
 * LeaderboardAdapter built on the hosting activity.
 */
package com.solrodor.walkingchallenge.app.leaderboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.solrodor.walkingchallenge.app.R;

public class LeaderboardActivityFragment extends Fragment {

    @SuppressWarnings("all")
    protected static String TAG = LeaderboardActivityFragment.class.getSimpleName();

    private ListView listView;
    private LeaderboardAdapter adapter  = null;

    private SwipeRefreshLayout swipeContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_leaderboard, container, false);

        listView = (ListView) view.findViewById(R.id.contentList);
        // Building the adapter already starts its three requests, so data loads before any swipe.
        adapter = new LeaderboardAdapter(getActivity());
        listView.setAdapter(adapter);


        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.v(TAG,"pull to refresh activated");

                // refresh only starts requests and returns; rows update later when each response
                // calls notifyDataSetChanged.
                adapter.refresh();

                // The spinner is cleared right away rather than when the responses arrive, since
                // nothing here waits for them.
                swipeContainer.setRefreshing(false);

            }
        });

        return view;
    }
}
