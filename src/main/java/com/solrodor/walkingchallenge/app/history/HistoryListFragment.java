package com.solrodor.walkingchallenge.app.history;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.solrodor.services.stepsblock.StepSums;
import com.solrodor.services.stepsblock.StepsBlockService;
import com.solrodor.walkingchallenge.app.R;

/**
 * The dashboard's "List" tab: the step sums by day, newest first. Sibling of
 * HistoryGraphFragment, with the same attach and ready pattern.
 */
public class HistoryListFragment extends Fragment {

    private static final String TAG = HistoryListFragment.class.getSimpleName();

    public interface HistoryListFragmentDelegate {
        void ready(HistoryListFragment f);
    }

    private HistoryListFragmentDelegate delegate;
    private ListView listView;

    public HistoryListFragment() {
        delegate = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_history_list, container, false);
        listView = (ListView) rootView.findViewById(R.id.historyList);

        // Shows what is stored now; the dashboard calls refresh when the sums change.
        refresh();

        return rootView;
    }

    /**
     * ready fires once the list exists, so the delegate can call refresh from it.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (delegate != null) {
            delegate.ready(this);
        }
    }

    /**
     * Re-reads the sums by day into a new adapter. Must run on the UI thread; does nothing before
     * the view exists or after the fragment is detached.
     */
    public void refresh() {
        if (listView == null || getActivity() == null) {
            return;
        }
        StepSums sums = new StepsBlockService(getActivity()).getStepSumsByDay();
        // null means the query failed; an empty list is shown then.
        if (sums == null) {
            sums = new StepSums();
        }
        Log.v(TAG, "refresh, " + sums.size() + " days");
        listView.setAdapter(new HistoryAdapter(getActivity(), sums));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            Log.d(TAG, "Attaching fragment");
            this.delegate = (HistoryListFragmentDelegate) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement HistoryListFragmentDelegate");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that restores after detaching no longer reach the old activity.
        delegate = null;
    }
}
