/*
 * Holds daily step totals keyed by LocalDate, kept in ascending date order by TreeMap.
 * StepsBlockService.getStepSumsByDay fills it from the database, and normalize adds today plus
 * zero entries for missing days so index lookups through getDateAtIndex see a continuous run. The
 * key list is cached on first use and reset only by normalize.
 */
package com.solrodor.services.stepsblock;

import android.util.Log;

import java.util.ArrayList;
import java.util.TreeMap;

public class StepSums extends TreeMap<LocalDate, Integer> {
  private static final String TAG = StepSums.class.getSimpleName();
  private ArrayList<LocalDate> keys = null;

  /**
   * Puts zero entries from today.before(6) through today. Today is added after the loop because
   * the loop stops as soon as iter equals today.
   */
  public static StepSums last7DaysPlaceholders() {
    LocalDate today = LocalDate.getToday();
    LocalDate start = today.before(6);
    LocalDate iter = start;
    StepSums ss = new StepSums();

    while(!iter.equals(today)) {
      Log.i(TAG, "Adding date " + iter);
      ss.put(iter, 0);
      iter = iter.tomorrow();
    }
    ss.put(today, 0);

    return ss;
  }

  public LocalDate getDateAtIndex(int index) {
    // The cached list is kept until normalize clears it, so keys added by put afterwards are not
    // visible here.
    if(keys == null)
      keys = getKeyList();

    return keys.get(index);
  }

  public StepSums normalize() {
    LocalDate today = LocalDate.getToday();
    if(!containsKey(today))
      put(today, 0);

    LocalDate iter = firstKey();
    LocalDate end = lastKey();

    while(!iter.equals(end)) {
      if(!containsKey(iter)) {
        put(iter, 0);
      }
      iter = iter.tomorrow();
    }

    keys = null;

    return this;
  }

  public ArrayList<LocalDate> getKeyList() {
    return new ArrayList<LocalDate>(navigableKeySet());
  }

  /**
   * This overloads Object.equals rather than overriding it. It is true only when both maps hold
   * the same dates in the same order with equal counts.
   */
  public boolean equals(StepSums ss) {
    if (size() != ss.size())
      return false;

    ArrayList<LocalDate> ourKeys = getKeyList();
    ArrayList<LocalDate> theirKeys = ss.getKeyList();

    for (int i = 0; i < this.size(); i++) {
      if (!ourKeys.get(i).equals(theirKeys.get(i)))
        return false;
       LocalDate d = ourKeys.get(i);
      if (!get(d).equals(ss.get(d)))
        return false;
    }

    return true;
  }
}
