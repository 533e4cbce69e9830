/*
 * Lists hotels that are read once, in the constructor, from the hotels.csv asset. The first CSV
 * row is a header: getCount leaves it out and getView adds 1 to each position to step past it.
 * Each list row shows name, address, miles and steps, and its button opens that row's URL through
 * an ACTION_VIEW intent. Rows are recycled through a Cell holder kept as the view's tag.
 */
package com.solrodor.walkingchallenge.app.dashboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.solrodor.walkingchallenge.app.R;
import com.opencsv.CSVReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class HotelMapAdapter
  extends BaseAdapter
{
  private final static String TAG = HotelMapAdapter.class.getSimpleName();

  private List<String[]> hotels = new ArrayList<>();
  private LayoutInflater inflater;
  private Activity context;

  public HotelMapAdapter(Activity context)
  {
    this.context = context;
    inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    try {
      CSVReader reader = new CSVReader(new InputStreamReader(context.getResources().getAssets()
        .open("hotels.csv")));
      // readAll returns every line as an array of fields. If reading fails, hotels stays empty and
      // getCount returns 0.
      hotels = reader.readAll();
      reader.close();
    }
    catch (IOException e) {
      Log.e(TAG, "Invalid CSV file", e);
    }
  }
  @Override
  public int getCount()
  {
    // With a header and 10 hotels, 11 rows give a count of 10. An empty list gives 0, not -1.
    return hotels.size() > 0 ? hotels.size() - 1 : 0;
  }

  @Override
  public Object getItem(int i)
  {
    return null;
  }

  @Override
  public long getItemId(int i)
  {
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    View row = convertView;
    Cell cellCache;

    if (row == null) {
      cellCache = new Cell();
      row = inflater.inflate(R.layout.hotelmap_row, null);

      cellCache.hotelName = (TextView) row.findViewById(R.id.hotelName);
      cellCache.hotelAddress = (TextView) row.findViewById(R.id.hotelAddress);
      cellCache.milesView = (TextView) row.findViewById(R.id.milesView);
      cellCache.stepsView = (TextView) row.findViewById(R.id.stepsView);
      cellCache.mapButton = (Button) row.findViewById(R.id.mapButton);

      row.setTag(cellCache);

    } else  {
      cellCache = (Cell)row.getTag();
    }

    // We are filtering out the header in getCount(), that's why we're adding 1 (skipping it)
    String[] columns = hotels.get(position + 1);
    // Each data row needs at least 7 fields. Fields 1, 2, 4, 5 and 6 are shown or used; fields 0
    // and 3 are not.
    String name = columns[1];
    String address = columns[2];
    String miles = columns[4] + " Miles";
    String steps = columns[5] + " Steps";
    String url = columns[6];

    cellCache.hotelName.setText(name);
    cellCache.hotelAddress.setText(address);
    cellCache.milesView.setText(miles);
    cellCache.stepsView.setText(steps);
    // A new listener is set on each bind, so a recycled row opens the URL of the hotel it now
    // shows.
    cellCache.mapButton.setOnClickListener(new MapButtonClickListener(context, url));

    return row;
  }

  /**
   * Holds a row's views so findViewById runs only once per inflated row.
   */
  static class Cell {
    public TextView hotelName;
    public TextView hotelAddress;
    public TextView milesView;
    public TextView stepsView;
    public Button mapButton;
  }

  static class MapButtonClickListener
    implements View.OnClickListener
  {
    private Activity activity;
    private String mapUrl;

    public MapButtonClickListener(Activity activity, String mapUrl)
    {
      this.mapUrl = mapUrl;
      this.activity = activity;

    }

    @Override
    public void onClick(View v)
    {
      Log.v(TAG, "Opening URL = " + mapUrl);
      // The URL string from the CSV becomes the intent's data, and the system picks an app to view
      // it.
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mapUrl));
      activity.startActivity(intent);
    }
  }
}
