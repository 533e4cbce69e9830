/*
 * Feeds the leaderboard list with rows built from three independent server requests: the user's
 * own rank and step total, event statistics, and the ranking list. refresh fires all three, and
 * each success callback stores its result in a field and calls notifyDataSetChanged. The responses
 * may land in any order, and a failure leaves earlier values in place. getView splits positions
 * into fixed sections separated by title rows, and each cell builder reuses a recycled view only
 * when its tag holds the matching holder type.
 */
package com.solrodor.walkingchallenge.app.leaderboard;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrodor.helpers.CountryHelper;
import com.solrodor.helpers.DistanceHelpers;
import com.solrodor.helpers.Formatters;
import com.solrodor.model.Attendance;
import com.solrodor.model.Event;
import com.solrodor.model.ModelManager;
import com.solrodor.model.PersonalRanking;
import com.solrodor.model.Ranking;
import com.solrodor.model.Stat;
import com.solrodor.model.User;
import com.solrodor.model.rest.AnalyzeQRRequest;
import com.solrodor.model.rest.AnalyzeQRResponse;
import com.solrodor.model.rest.RestRanking;
import com.solrodor.model.rest.RestStat;
import com.solrodor.services.ThemeService;
import com.solrodor.services.user.UserAttribute;
import com.solrodor.services.user.UserService;
import com.solrodor.walkingchallenge.app.R;

import java.text.DecimalFormat;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LeaderboardAdapter extends BaseAdapter {

    @SuppressWarnings("all")
    private static final String TAG = LeaderboardAdapter.class.getSimpleName();
    private LayoutInflater inflater;
    private Activity context;

    /**
     * Sent as the payload of the QR analysis request; the rank part of the response supplies the
     * personal rank and total.
     */
    private static final String MAGICAL_RANK = "---RANK---";

    /**
     * Each of these three stays null until its request first succeeds; the cell builders show
     * placeholders or layout text meanwhile.
     */
    private Stat stat;
    private PersonalRanking personalRanking;
    private List<Ranking> rankings;


    public LeaderboardAdapter(Activity context) {
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        refresh();
    }

    /**
     * Can be called repeatedly; each call issues fresh requests whose results overwrite the fields
     * on success.
     */
    public void refresh() {
        readPersonalRankings();
        readStats();
        readRankings();
    }

    private void readPersonalRankings() {
        ModelManager.getInstance(context).getRest().getRestAnalyzeQR().performRequest(
                new AnalyzeQRRequest(MAGICAL_RANK),
                new Callback<AnalyzeQRResponse>() {
                    @Override
                    public void success(AnalyzeQRResponse result, Response response) {
                        // A new object replaces the old one, so rank and step count always come
                        // from the same response.
                        personalRanking = new PersonalRanking();
                        personalRanking.setRank(result.getRank().rank);
                        personalRanking.setStepCount(result.getRank().total);
                        // Makes the list rebind its visible rows, which picks up the new field.
                        notifyDataSetChanged();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                }
        );
    }


    private void readStats() {
        // getEventName may be null when there is no user, attendance or event, and that null is
        // passed to the request unchanged.
        ModelManager.getInstance(context).getRest().getRestStat().get(
                getEventName(),
                new Callback<RestStat.StatsList>() {
                    @Override
                    public void success(RestStat.StatsList result, Response response) {
                        stat = result.getStat();
                        notifyDataSetChanged();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                }
        );
    }

    private void readRankings() {
        ModelManager.getInstance(context).getRest().getRestRanking().get(
                getEventName(), new Callback<RestRanking.RankingsList>() {
                    @Override
                    public void success(RestRanking.RankingsList result, Response response) {
                        rankings = result.getRankings();
                        notifyDataSetChanged();
                    }
                    @Override
                    public void failure(RetrofitError error) {
                    }
                }
        );
    }

    @Override
    public int getCount() {
        // The list stays empty until rankings arrive, even if stats or the personal rank are
        // already known; after that the 11 fixed rows come first. With 25 rankings the count is
        // 36.
        return rankings != null ? 11 + rankings.size() : 0;
    }

    @Override
    public Object getItem(int position) { return null; }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Layout: 0 title, 1 to 3 personal rows, 4 title, 5 to 9 stat rows, 10 title, 11 onward
        // rankings. For example, position 12 maps to ranking row 1 and position 7 to stat row 2.
        switch(position) {
            case 0:  return titleCell(convertView, "My Ranking");
            case 1:
            case 2:
            case 3:  return personalRankingCell(convertView, position-1);
            case 4:  return titleCell(convertView, "Event Statistics");
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:  return statCell(convertView, position - 5);
            // The section title includes the stat update time only once stats have loaded and
            // carry a timestamp.
            case 10: return titleCell(convertView, stat != null && stat.getUpdatedAt() != null ?
                    "Top 25 as of " + Formatters.timeFormatter().format(stat.getUpdatedAt()) : "Top 25");
            default: return rankingCell(convertView, position - 11);
        }
    }


    private View titleCell(View convertView, String title) {
        final TitleCell cell;

        // Checking the tag type keeps a recycled stat or ranking row from being used as a title.
        if (convertView != null && convertView.getTag() instanceof TitleCell) {
            cell = (TitleCell) convertView.getTag();
        } else {
            cell = new TitleCell();
            convertView = inflater.inflate(R.layout.leaderboard_section_title, null);
            cell.title = (TextView) convertView.findViewById(R.id.title);
            convertView.setTag(cell);
        }

        cell.title.setText(title);

        return convertView;
    }

    /**
     * Shares the stat row layout and holder with statCell, so rows from either section can be
     * recycled into the other.
     */
    private View personalRankingCell(View convertView, int row) {
        final StatCell cell;

        if (convertView != null && convertView.getTag() instanceof StatCell) {
            cell = (StatCell) convertView.getTag();
        } else {
            cell = new StatCell();
            convertView = inflater.inflate(R.layout.leaderboard_stat_row, null);
            cell.name = (TextView) convertView.findViewById(R.id.name);
            cell.value = (TextView) convertView.findViewById(R.id.value);
            convertView.setTag(cell);
        }

        // Rows 0 to 2 are rank, steps and distance; each shows "..." until the personal ranking
        // arrives.
        String name, value;
        switch(row) {
            case 0: {
                name = "Ranking";
                value = personalRanking != null ? "#" + personalRanking.getRank() : "...";
                break;
            }
            case 1: {
                name = "My steps";
                value = personalRanking != null ? Formatters.stepsFormatter().format(
                                personalRanking.getStepCount()) : "...";
                break;
            }
            case 2: {
                name = "Distance";
                // Distance uses the same step count shown in the row above, converted according to
                // the user's unit setting.
                value = personalRanking != null ? stepsToDistance(personalRanking.getStepCount()) : "...";
                break;
            }
            default: {
                name = "Wtf";
                value = "N/A";
            }
        }

        cell.name.setText(name);
        cell.value.setText(value);
        return convertView;
    }

    private View statCell(View convertView, int row) {

        final StatCell cell;

        // Before stats arrive a recycled row could still show a personal ranking row's text, so a
        // fresh one is inflated.
        if (stat != null && convertView != null && convertView.getTag() instanceof StatCell) {
            cell = (StatCell) convertView.getTag();
        } else {
            cell = new StatCell();
            convertView = inflater.inflate(R.layout.leaderboard_stat_row, null);
            cell.name = (TextView) convertView.findViewById(R.id.name);
            cell.value = (TextView) convertView.findViewById(R.id.value);
            convertView.setTag(cell);
        }

        // Until stats arrive, the row keeps the text from its layout.
        if (stat != null) {
            String name, value;
            switch (row) {
                case 0: {
                    name = "Total steps";
                    value = Formatters.stepsFormatter().format(stat.getTotalSteps());
                    break;
                }
                case 1: {
                    name = "Yesterday's average steps";
                    value = Formatters.stepsFormatter().format(stat.getYdayavg());
                    break;
                }
                case 2: {
                    name = "Yesterday's top stepper";
                    value = stat.getYdayChamp();
                    break;
                }
                case 3: {
                    name = "Event starts";
                    // A missing start or end date shows as empty text rather than a placeholder.
                    value = stat.getEventStart() != null ?
                            Formatters.dateTimeFormatter().format(stat.getEventStart()) : "";
                    break;
                }
                case 4: {
                    name = "Event ends";
                    value = stat.getEventEnd() != null ?
                            Formatters.dateTimeFormatter().format(stat.getEventEnd()) : "";
                    break;
                }
                default: {
                    name = "Wtf";
                    value = "N/A";
                }
            }

            cell.name.setText(name);
            cell.value.setText(value);
        }
        return convertView;
    }

    private View rankingCell(View convertView, int row) {
        final RankingCell cell;

        if (convertView != null && convertView.getTag() instanceof RankingCell) {
            cell = (RankingCell) convertView.getTag();
        } else {
            cell = new RankingCell();
            convertView = inflater.inflate(R.layout.leaderboard_ranking_row, null);
            cell.rank  = (TextView) convertView.findViewById(R.id.rank);


            ThemeService ts = ThemeService.getInstance();
            // The flag view is hidden only when the row is first inflated, so the theme setting is
            // read once per created row.
            if (ts.getHiddenUserAttributes().contains(UserAttribute.COUNTRY)) {
                convertView.findViewById(R.id.flag).setVisibility(View.GONE);
            }

            cell.flag  = (ImageView) convertView.findViewById(R.id.flag);
            cell.nick  = (TextView)  convertView.findViewById(R.id.nick);
            cell.steps = (TextView)  convertView.findViewById(R.id.steps);
            convertView.setTag(cell);
        }

        if (rankings != null) {
            // row is position minus 11; getCount adds exactly rankings.size() rows after the fixed
            // ones, so row runs from 0 to size minus 1.
            Ranking ranking = rankings.get(row);
            cell.rank.setText("#" + ranking.getRank());
            // The flag image id is looked up from the two-letter country code on each bind, even
            // when the flag view is hidden.
            cell.flag.setImageResource(CountryHelper.getFlagImageId(context, ranking.getCountryCode2()));

            cell.nick.setText(ranking.getNickName());
            cell.steps.setText(Formatters.stepsFormatter().format(ranking.getStepCount()));
        }
        return convertView;
    }

    /**
     * Kilometers only for a metric current user; with no user, or a non-metric one, the distance
     * is in miles.
     */
    private String stepsToDistance(int steps) {

        UserService us = new UserService(context);
        User user = us.getCurrentUser();
        DecimalFormat df = Formatters.distanceFormatter();
        if (user != null) {
            if (user.isMetric()) {
                return df.format(DistanceHelpers.stepsToKilometers(steps)) + " Kilometers";
            }
        }

        return df.format(DistanceHelpers.stepsToMiles(steps)) + " Miles";
    }

    /**
     * Same null-checked chain as the activity title, but returns the event's name, which keys the
     * stat and ranking requests.
     */
    private String getEventName() {
        UserService userService = new UserService(context);
        User user = userService.getCurrentUser();
        if (user == null) return null;

        Attendance attendance = user.getActiveAttendance();
        if (attendance == null) return null;

        Event event = attendance.getEvent();
        if (event == null) return null;

        return event.getName();
    }

    /**
     * View holders set as row tags; their distinct types let the builders tell which layout a
     * recycled view came from.
     */
    static class TitleCell {
        public TextView title;
    }

    static class StatCell {
        public TextView name;
        public TextView value;
    }

    static class RankingCell {
        public TextView rank;
        public ImageView flag;
        public TextView nick;
        public TextView steps;
    }
}
