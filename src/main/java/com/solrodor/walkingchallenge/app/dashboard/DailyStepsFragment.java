/*
 * Shows one day's step total as a pager page. It reads the count and the date string from its
 * arguments when its view is built. The hosting activity must implement DailyStepsDelegate;
 * onAttach casts it to that type. Tapping a chevron sends previous or next to the delegate, and
 * tapping the count sends a sync request, but only on today's page. The fields count, isToday and
 * isSyncing are shared between onCreateView and the public update methods, so those methods need
 * the view to exist first.
 */
package com.solrodor.walkingchallenge.app.dashboard;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.solrodor.helpers.Formatters;
import com.solrodor.services.stepsblock.LocalDate;
import com.solrodor.walkingchallenge.app.R;

import java.util.Date;

/**
 * Represents a single 'page' in the view pager
 */
public class DailyStepsFragment extends Fragment
{
  private final static String TAG = DailyStepsFragment.class.getSimpleName();

  /**
   * Keys for the arguments that onCreateView reads; DailyStepsPageAdapter fills them in getItem.
   */
  public final static String ARG_STEPCOUNT = "stepcount";
  public final static String ARG_DATE = "date";

  /**
   * The hosting activity receives these calls. ready is sent only for today's page, once its view
   * is built and only if a delegate is set.
   */
  public interface DailyStepsDelegate
  {
    void ready(DailyStepsFragment fragment);
    void onNextClick(DailyStepsFragment fragment);
    void onPreviousClick(DailyStepsFragment fragment);
    void onSynchronizeRequest(DailyStepsFragment fragment);
  }

  private DailyStepsDelegate delegate = null;
  private TextView dateLabel;
  private Button stepcountButton;
  private ImageView leftChevron;
  private ImageView rightChevron;

  /**
   * Set in onCreateView from the date argument. It decides whether sync state is recorded, whether
   * the right chevron shows and whether taps on the count request a sync.
   */
  private boolean isToday = false;
  private boolean isSyncing = false;
  private Date lastSynced;
  private int count;
  private int lastProgress = 0;

  public DailyStepsFragment()
  {
    delegate = null;
  }

  /**
   * Stores the count and shows it formatted. stepcountButton is assigned only in onCreateView, so
   * this must not run before the view exists.
   */
  public void updateCount(int count)
  {
    this.count = count;
    stepcountButton.setText(Formatters.stepsFormatter().format(count));
  }

  public void updateLastSynced(Date lastSync)
  {
    lastSynced = lastSync;
    showLastSynced();
  }

  public void setProgress(int progress)
  {
  }

  /**
   * Moves a DonutProgress linearly between two values. For example, from 20 to 80 at
   * interpolatedTime 0.5 gives 20 + 60 × 0.5 = 50.
   */
  public class ProgressBarAnimation extends Animation
  {
    private DonutProgress progressBar;
    private float from;
    private float  to;

    public ProgressBarAnimation(DonutProgress progressBar, float from, float to) {
      super();
      this.progressBar = progressBar;
      this.from = from;
      this.to = to;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
      super.applyTransformation(interpolatedTime, t);
      float value = from + (to - from) * interpolatedTime;
      // The cast truncates, so 49.9 becomes 49.
      progressBar.setProgress((int) value);
    }
  }

  /**
   * Only today's page records sync state. On other days the call is ignored and isSyncing() stays
   * false.
   */
  public void showSyncStatus(boolean syncing)
  {
    if (isToday) {
      isSyncing = syncing;

      if (!syncing) {
        showLastSynced();
      }
    }
  }

  public boolean isSyncing()
  {
    return isSyncing;
  }

  private void showLastSynced()
  {
    if (isToday && lastSynced != null && count > 0) {
    }
  }

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);

    Log.i(TAG, "Attaching fragment");
    try {
      // An activity that does not implement the interface fails here, with a ClassCastException
      // naming it.
      this.delegate  = (DailyStepsFragment.DailyStepsDelegate) activity;
    }
    catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement DailyStepsDelegate");
    }
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View rootView = inflater.inflate(R.layout.fragment_daily_steps, container, false);
    Bundle args = getArguments();

    // Common elements for today or previous days
    stepcountButton = (Button) rootView.findViewById(R.id.stepcount);
    // The count is set before adjustAppearance runs, because a zero count on today's page replaces
    // both labels with "Start" and "Moving".
    updateCount(args.getInt(ARG_STEPCOUNT));

    String date = args.getString(ARG_DATE);
    // The date string is the one the adapter produced with LocalDate.toString().
    LocalDate localDate = new LocalDate(date);
    isToday = localDate.isToday();
    dateLabel = (TextView) rootView.findViewById(R.id.date);
    dateLabel.setText(isToday ? "Today's Steps" : date);

    leftChevron = (ImageView) rootView.findViewById(R.id.leftchevron);
    rightChevron = (ImageView) rootView.findViewById(R.id.rightchevron);
    adjustAppearance();

    stepcountButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Log.i(TAG, "Button clicked, delegate = " + delegate);
        if (delegate != null) {
          // On past days the count button does nothing.
          if (isToday) {
            delegate.onSynchronizeRequest(DailyStepsFragment.this);
          }
        }
      }
    });

    leftChevron.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v)
      {
        Log.v(TAG, "left chevron clicked");
        if (delegate != null) {
          delegate.onPreviousClick(DailyStepsFragment.this);
        }
      }
    });

    rightChevron.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v)
      {
        Log.v(TAG, "right chevron clicked");
        if (delegate != null) {
          delegate.onNextClick(DailyStepsFragment.this);
        }
      }
    });

    // Sent only on today's page, so the delegate can push live values into it.
    if (delegate != null && isToday) {
      delegate.ready(this);
    }

    return rootView;
  }

  private void adjustAppearance()
  {
    if (isToday) {
      if (count == 0) {
        dateLabel.setText("Start");
        stepcountButton.setText("Moving");
      }

      // Today's page has no next chevron; only the left chevron stays visible.
      rightChevron.setVisibility(View.GONE);
      showLastSynced();
    }
    else {
      rightChevron.setVisibility(View.VISIBLE);
    }
  }
}
