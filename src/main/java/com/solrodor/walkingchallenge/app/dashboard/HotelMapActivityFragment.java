/*
 * Shows the hotel list. It inflates fragment_hotel_map and gives its ListView a HotelMapAdapter,
 * which loads the hotel rows from the app's assets.
 */
package com.solrodor.walkingchallenge.app.dashboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.solrodor.walkingchallenge.app.R;

/**
 * A placeholder fragment containing a simple view.
 */
public class HotelMapActivityFragment
  extends Fragment
{
  private final static String TAG = HotelMapActivityFragment.class.getSimpleName();

  private ListView listView;
  private HotelMapAdapter adapter = null;

  public HotelMapActivityFragment()
  {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View rootView = inflater.inflate(R.layout.fragment_hotel_map, container, false);
    listView = (ListView) rootView.findViewById(R.id.hotelList);

    // A new adapter is made each time the view is created, so the CSV is read again each time.
    adapter = new HotelMapAdapter(getActivity());
    listView.setAdapter(adapter);

    return rootView;
  }
}
