/*
 * Backs a list of daily step totals, one row per date held in the StepSums passed in, newest date
 * first. getView maps each list position to a reversed index and reuses row views through a Cell
 * holder stored as the view tag. It then fills in the date, the step count and a distance in
 * kilometers or miles, chosen by the current user's unit setting.
 */
package com.solrodor.walkingchallenge.app.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solrodor.helpers.DistanceHelpers;
import com.solrodor.helpers.Formatters;
import com.solrodor.model.User;
import com.solrodor.services.stepsblock.LocalDate;
import com.solrodor.services.stepsblock.StepSums;
import com.solrodor.services.user.UserService;
import com.solrodor.walkingchallenge.app.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class HistoryAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private StepSums sums;

    /**
     * Holds the row's three text views so a recycled row can skip findViewById; it is attached
     * with setTag when the row is inflated.
     */
    static class Cell {
        public TextView dateView;
        public TextView stepsView;
        public TextView milesView;
    }

    public HistoryAdapter(Context context, StepSums sums) {
        this.context = context;
        this.sums = sums;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return sums.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        Cell cell;
        // Rows are shown in reverse index order: with 5 dates, position 0 reads index 4 and
        // position 4 reads index 0.
        LocalDate ld = sums.getDateAtIndex(sums.size() - position -1);

        if (convertView == null) {
            cell = new Cell();
            convertView = inflater.inflate(R.layout.history_row, null);
            cell.dateView = (TextView) convertView.findViewById(R.id.historydate);
            cell.stepsView = (TextView) convertView.findViewById(R.id.historystepcount);
            cell.milesView = (TextView) convertView.findViewById(R.id.historymiles);
            convertView.setTag(cell);
        } else {
            cell = (Cell) convertView.getTag();
        }

        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd");
        // Formats the date as short month and day, upper-cased; in an English locale a date on the
        // 7th of March shows as MAR 07.
        cell.dateView.setText(sdf.format(ld.getDateValue()).toUpperCase());
        int steps = sums.get(ld).intValue();
        cell.stepsView.setText(Formatters.stepsFormatter().format(steps) + " Steps");

        UserService us = new UserService(context);
        User u = us.getCurrentUser();
        // With no current user the distance text is not set, so the row keeps whatever its view
        // already shows.
        if (u != null) {
            DecimalFormat df = Formatters.distanceFormatter();
            if (u.isMetric()) {
                cell.milesView.setText(df.format(DistanceHelpers.stepsToKilometers(steps)) + " Kilometers");
            }
            else {
                cell.milesView.setText(df.format(DistanceHelpers.stepsToMiles(steps)) + " Miles");
            }
        }

        return convertView;
    }
}
