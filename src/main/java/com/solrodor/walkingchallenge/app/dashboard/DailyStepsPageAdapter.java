/*
 * Supplies the pager with one DailyStepsFragment per index of a StepSums collection. Each page
 * gets that day's date string and step count as arguments. setStepSums swaps in new data and calls
 * notifyDataSetChanged so the pager rereads getCount and rebuilds its pages.
 */
package com.solrodor.walkingchallenge.app.dashboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.solrodor.services.stepsblock.LocalDate;
import com.solrodor.services.stepsblock.StepSums;

public class DailyStepsPageAdapter
  extends FragmentStatePagerAdapter
{
  private final static String TAG = DailyStepsPageAdapter.class.getSimpleName();

  private StepSums stepSums = new StepSums();

  public DailyStepsPageAdapter(FragmentManager fragmentManager)
  {
    super(fragmentManager);
  }

  public void setStepSums(StepSums stepSums)
  {
    Log.v(TAG, "setStepSums");
    this.stepSums = stepSums;
    notifyDataSetChanged();
  }

  @Override
  public Fragment getItem(int i)
  {
    Fragment fragment = new DailyStepsFragment();
    Bundle args = new Bundle();

    // The index maps to a day, and that day keys the step count.
    LocalDate day = stepSums.getDateAtIndex(i);
    Integer value = stepSums.get(day);

    args.putString(DailyStepsFragment.ARG_DATE, day.toString());
    args.putInt(DailyStepsFragment.ARG_STEPCOUNT, value);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public int getCount()
  {
    return stepSums.size();
  }
}
