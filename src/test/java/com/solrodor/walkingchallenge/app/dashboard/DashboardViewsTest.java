/*
 * Robolectric tests that drive the dashboard and the screens it starts, and compare what the views
 * show with step blocks stored through the model's DAO. Each test first signs up a user for an
 * event code through TestSupport, stores blocks, builds DashboardActivity and waits on
 * TestSupport.await for background work. A started screen is rebuilt from the intent its shadow
 * recorded. back() replays the dashboard's lifecycle so it reloads after the screen closes.
 * Helpers flatten views into strings such as "Today's Steps 1,234 <", so each assertion is one
 * string compare.
 */
package com.solrodor.walkingchallenge.app.dashboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.solrodor.TestSupport;
import com.solrodor.helpers.WebViewActivity;
import com.solrodor.model.HekaModel;
import com.solrodor.model.ModelManager;
import com.solrodor.model.StepsBlock;
import com.solrodor.model.User;
import com.solrodor.services.stepsblock.LocalDate;
import com.solrodor.services.stepsblock.StepsBlockService;
import com.solrodor.services.user.UserService;
import com.solrodor.walkingchallenge.app.R;
import com.solrodor.walkingchallenge.app.account.AccountSettingsActivity;
import com.solrodor.walkingchallenge.app.leaderboard.LeaderboardActivity;
import com.solrodor.walkingchallenge.app.scanqr.ScanQRActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The dashboard and the screens it opens, driven as a user does, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class DashboardViewsTest {
    private Context context;
    private HekaModel model;
    private StepsBlockService steps;
    /**
     * Kept between calls so back() replays the lifecycle of the same dashboard instance the test
     * already holds views from.
     */
    private ActivityController<DashboardActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        context = RuntimeEnvironment.getApplication();
        model = ModelManager.getInstance(context).getModel();
        steps = new StepsBlockService(context);
    }

    /** Stores a not yet uploaded block at noon of the day daysAgo. */
    private void store(int daysAgo, int count) throws Exception {
        StepsBlock b = new StepsBlock();
        // getDateValue gives the start of the day daysAgo back, and 12 * 3600000 ms moves the
        // block to noon; store(2, 3000) therefore puts 3000 steps at noon two days ago.
        b.setStart(new Date(LocalDate.getToday().before(daysAgo).getDateValue().getTime() + 12 * 3600000L));
        b.setCount(count);
        b.setDuration(300);
        model.getStepsBlockDao().create(b);
    }

    private DashboardActivity dashboard() {
        controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        // The condition is true at once, so this call serves only to give TestSupport.await its
        // turn at the work the setup queued.
        TestSupport.await(() -> true);
        return controller.get();
    }

    /** Back to the dashboard from a screen it opened. */
    private void back() {
        // Pause, stop, restart, start and resume are how Android brings back an activity that
        // another screen covered. The dashboard then reloads, so the pager grows from 1 page to 4
        // after the blocks stored at 193 to 196.
        controller.pause().stop().restart().start().resume();
        TestSupport.await(() -> true);
    }

    private void awaitUploaded() {
        // Done once StepsBlockService finds no block left to sync.
        TestSupport.await(() -> steps.findUnsynchronizedStepsBlocks().isEmpty());
    }

    private static <T extends Activity> T open(Activity from, Class<T> type) {
        // Each call takes one recorded intent, so two screens opened in a row need two calls in
        // the same order.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Built from the same intent, so any extras the dashboard put in it reach the new screen.
        T screen = Robolectric.buildActivity(type, next).setup().get();
        TestSupport.await(() -> true);
        return screen;
    }

    /** The texts of a view and its children, space separated. */
    private static String texts(View v) {
        // Buttons are TextViews too, which is why a hotel row ends in its button label "Map".
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = texts(((ViewGroup) v).getChildAt(i));
            // A space goes in only between two non-empty parts, so empty labels leave no double
            // spaces: "Today's Steps", "" and "1,234" give "Today's Steps 1,234".
            b.append(b.length() > 0 && !t.isEmpty() ? " " : "").append(t);
        }
        return b.toString();
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a new row, so each call reads the data as
            // it is now, not a recycled view. 232 depends on this after the user switches to
            // metric.
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    /** The pager's page whose date label reads label. */
    private static View page(ViewPager pager, String label) {
        // Only the pager's attached children are searched, and ViewPager attaches just the pages
        // next to the current one, so the page asked for must be near the current item.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View p = pager.getChildAt(i);
            if (((TextView) p.findViewById(R.id.date)).getText().toString().equals(label)) {
                return p;
            }
        }
        throw new AssertionError("no page " + label);
    }

    /** The page's texts, with "<" / ">" for its visible chevrons. */
    private static String pageText(ViewPager pager, String label) {
        View p = page(pager, label);
        return texts(p) + (p.findViewById(R.id.leftchevron).getVisibility() == View.VISIBLE ? " <" : "")
                + (p.findViewById(R.id.rightchevron).getVisibility() == View.VISIBLE ? " >" : "");
    }

    /** Lets the pager's scroll run to its end (Robolectric does not draw, which would run it). */
    private static void settle(View pager) {
        // Each round moves the clock on by one second and lets the scroller step. The test then
        // reads getCurrentItem after the page change has finished.
        for (int i = 0; i < 2; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            pager.computeScroll();
        }
    }

    private static void swipe(View v, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        // Ten moves 20 ms apart, spread evenly: from 40 to 300 they land at 66, 92 and so on up to
        // 300. The up event comes 20 ms after the last move.
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, toX, 10, 0));
        settle(v);
    }

    /** Day labels of the graph's last week, then "value@x" of the line and of the highlight. */
    private static String graph(DashboardActivity a) {
        LineData data = ((LineChart) a.findViewById(R.id.chart)).getData();
        List<String> out = new ArrayList<>(data.getXVals());
        // Data set 0 is the week's line and data set 1 the point of the selected day. Each is
        // preceded by "|", so "|, 500@3, ..., |, 1234@6" means today (x 6) is highlighted.
        for (int s = 0; s < 2; s++) {
            out.add("|");
            for (Entry e : data.getDataSets().get(s).getYVals()) {
                out.add((int) e.getVal() + "@" + e.getXIndex());
            }
        }
        return out.toString();
    }

    private static String week() {
        StringBuilder b = new StringBuilder("[");
        // Oldest day first, index 6 back down to today. The trailing ", " and the missing "]" let
        // this string be the start of a List.toString such as "[a, b, ..., |, ...]".
        for (int i = 6; i >= 0; i--) {
            b.append(LocalDate.getToday().before(i).getDay()).append(", ");
        }
        return b.toString();
    }

    @Test
    public void dailyStepsPagesGraphAndList() throws Exception {
        User user = TestSupport.signUp(context, "WALK2026");
        DashboardActivity a = dashboard();
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        // With no blocks there is one "Start" page, and the graph has a single 0 at x 6, the place
        // of today.
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("Start Moving <", pageText(pager, "Start"));
        assertEquals(week() + "|, 0@6, |, 0@6]", graph(a));

        store(0, 1000);
        store(0, 234);
        store(2, 3000);
        store(3, 500);
        back();
        String yesterday = LocalDate.getToday().before(1).toString();
        String twoAgo = LocalDate.getToday().before(2).toString();
        // Today's two blocks add up to 1234 and yesterday, with no block, shows as 0 at x 5. The
        // line starts at the oldest block (x 3, three days ago), so there are 4 pages and the last
        // one, item 3, is today.
        String line = week() + "|, 500@3, 3000@4, 0@5, 1234@6, |, ";
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(3, pager.getCurrentItem());
        assertEquals("Today's Steps 1,234 <", pageText(pager, "Today's Steps"));
        assertEquals(line + "1234@6]", graph(a));

        // A chevron starts a smooth scroll, which settle runs to its end.
        page(pager, "Today's Steps").findViewById(R.id.leftchevron).performClick();
        settle(pager);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(yesterday + " 0 < >", pageText(pager, yesterday));
        assertEquals(line + "0@5]", graph(a));
        // Dragging right (40 to 300) goes back one day and dragging left (300 to 40) goes forward
        // one. The highlight in set 1 follows the current page.
        swipe(pager, 40, 300);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(twoAgo + " 3,000 < >", pageText(pager, twoAgo));
        assertEquals(line + "3000@4]", graph(a));
        swipe(pager, 300, 40);
        assertEquals(2, pager.getCurrentItem());
        page(pager, yesterday).findViewById(R.id.rightchevron).performClick();
        settle(pager);
        assertEquals(3, pager.getCurrentItem());
        assertEquals(line + "1234@6]", graph(a));

        TabHost tabs = (TabHost) a.findViewById(R.id.tabHost);
        tabs.setCurrentTab(1);
        assertEquals("List", shadowOf(shadowOf(tabs).getCurrentTabSpec()).getIndicatorLabel());
        ListView list = (ListView) a.findViewById(R.id.historyListFragment);
        List<String> rows = rows(list);
        // Formatted in the default locale and upper-cased to match the list's date label, for
        // example "JAN 05".
        String today = new SimpleDateFormat("MMM dd").format(new Date()).toUpperCase();
        // Distances come to 2000 steps a mile here: 1234 / 2000 = 0.617, which shows as 0.62, and
        // 500 gives 0.25.
        assertEquals(today + " 1,234 Steps 0.62 Miles", rows.get(0));
        // The "MMM dd " prefix is 7 characters (3 + space + 2 + space), so substring(7) drops the
        // date of the oldest row.
        assertEquals("500 Steps 0.25 Miles", rows.get(rows.size() - 1).substring(7));
        user.setMetric(true);
        model.getUserDao().update(user);
        // Only the user row changes and rows() builds new views, so the 0.617 miles now show as
        // about 0.99 kilometers.
        assertEquals(today + " 1,234 Steps 0.99 Kilometers", rows(list).get(0));
    }

    @Test
    public void newBlocksAreUploadedWhenTheSumsChange() throws Exception {
        TestSupport.signUp(context, "WALK2026");
        store(1, 2000);
        store(0, 1000);
        DashboardActivity a = dashboard();
        // Both blocks go up when the dashboard opens, 3000 steps in all.
        awaitUploaded();

        store(0, 500);
        shadowOf(a).clickMenuItem(R.id.action_account_settings);
        AccountSettingsActivity account = open(a, AccountSettingsActivity.class);
        // The 500 stored while the dashboard is open are not uploaded yet, so 3000 of the 3500
        // local steps are.
        assertEquals("Steps Uploaded: 3000 of 3500", texts(account.findViewById(R.id.stepsuploaded)));

        back();
        awaitUploaded();
        shadowOf(a).clickMenuItem(R.id.action_account_settings);
        account = open(a, AccountSettingsActivity.class);
        assertEquals("Steps Uploaded: 3500 of 3500", texts(account.findViewById(R.id.stepsuploaded)));
        // The refresh reads the blocks back from the server, and all 3500 steps return.
        TestSupport.run(steps, steps::refreshStepsBlocksFromServer);
        assertEquals(Long.valueOf(3500), steps.countSteps(true));
    }

    /** A user of the event PODIUM26 with the given steps yesterday and today, uploaded; its nickname. */
    private String walker(int yesterday, int today) throws Exception {
        // Clearing local users and blocks lets the next signUp create a new user. The blocks
        // already uploaded for earlier walkers remain in the ranking.
        new UserService(context).deleteAll();
        steps.deleteAll();
        String nick = TestSupport.signUp(context, "PODIUM26").getNickName();
        store(1, yesterday);
        store(0, today);
        // Synced by hand because no dashboard is open to start the upload.
        steps.syncUnsynchronizedStepsBlocks();
        awaitUploaded();
        return nick;
    }

    @Test
    public void leaderboardShowsTheServersRankingsAndStatistics() throws Exception {
        // Totals: first 6000, third 1000 + 500 = 1500, me 2000 + 3000 = 5000. The last user signed
        // up is the local one, so "My Ranking" is me at #2.
        String first = walker(6000, 0);
        String third = walker(1000, 500);
        String me = walker(2000, 3000);
        DashboardActivity a = dashboard();
        shadowOf(a).clickMenuItem(R.id.action_leaderboard);
        LeaderboardActivity board = open(a, LeaderboardActivity.class);
        assertEquals("Podium Walk 2026", board.getTitle().toString());
        ListView list = (ListView) board.findViewById(R.id.contentList);
        // Waits until rows exist, none shows the "..." placeholder and row 5 is the event total.
        TestSupport.await(() -> rows(list).size() > 0 && !rows(list).toString().contains("...") && rows(list).get(5).startsWith("Total"));
        // Total 6000 + 1500 + 5000 = 12,500. Yesterday's average is (6000 + 1000 + 2000) / 3 =
        // 3,000. The "as of" time changes from run to run, so it is replaced by "#".
        assertEquals("[My Ranking, Ranking #2, My steps 5,000, Distance 2.50 Miles, Event Statistics, Total steps 12,500, "
                + "Yesterday's average steps 3,000, Yesterday's top stepper " + first + ", Event starts Jan 1, 2026 12:00 AM, "
                + "Event ends Dec 31, 2027 12:00 AM, Top 25 as of #, #1 " + first + " 6,000, #2 " + me + " 5,000, #3 "
                + third + " 1,500]", rows(list).toString().replaceAll("as of [^,]*", "as of #"));

        // Me now has 7000, which passes first's 6000.
        store(0, 2000);
        steps.syncUnsynchronizedStepsBlocks();
        awaitUploaded();
        // A pull calls the layout's refresh listener once its spinner has settled (which needs drawing).
        SwipeRefreshLayout pull = (SwipeRefreshLayout) board.findViewById(R.id.leaderboardFragment);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        TestSupport.await(() -> rows(list).get(1).equals("Ranking #1") && rows(list).get(11).equals("#1 " + me + " 7,000"));
    }

    @Test
    public void stepBoosterAddsTheScannedCodesSteps() throws Exception {
        TestSupport.signUp(context, "WALK2026");
        store(0, 500);
        DashboardActivity a = dashboard();
        // The step booster view opens the QR scan screen.
        a.findViewById(R.id.tevaStepBooster).performClick();
        ScanQRActivity scan = open(a, ScanQRActivity.class);
        assertEquals("Scan the QR codes at designated locations.", texts(scan.findViewById(R.id.stepBoosterText)));

        for (String code : new String[]{"BOOST1000", "NO-SUCH-CODE"}) {
            scan.findViewById(R.id.scanButton).performClick();
            // The scan button asks the ZXing SCAN action for a result. The test answers through
            // the shadow instead of running a scanner.
            Intent scanner = shadowOf(scan).getNextStartedActivityForResult().intent;
            assertEquals("com.google.zxing.client.android.SCAN", scanner.getAction());
            shadowOf(scan).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
            String expected = code.startsWith("BOOST") ? "Step Booster: 1,000 steps added" : "Step Booster Failed: Analyze QR failed";
            TestSupport.await(() -> expected.equals(TestSupport.latestDialog()));
        }
        // The added steps are stored as a block with id -1. The unknown code added none, so there
        // is exactly one such block.
        List<StepsBlock> boosts = model.getStepsBlockDao().queryForEq("id", -1);
        assertEquals(1, boosts.size());
        assertEquals(1000, boosts.get(0).getCount());

        back();
        awaitUploaded();
        // Still one block after the upload, and today shows 500 + 1000 = 1,500.
        assertEquals(1, model.getStepsBlockDao().queryForEq("id", -1).size());
        assertEquals("Today's Steps 1,500 <", pageText((ViewPager) a.findViewById(R.id.pager), "Today's Steps"));
    }

    @Test
    public void hiddenHotelMapListsTheHotels() throws Exception {
        TestSupport.signUp(context, "WALK2026");
        DashboardActivity a = dashboard();
        RoboMenu menu = new RoboMenu(a);
        // A separate menu is built to read the item's visibility, because the hotel map item is
        // hidden. The shadow still clicks it at 330.
        a.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_ada_hotelmap).isVisible());
        shadowOf(a).clickMenuItem(R.id.action_ada_hotelmap);
        HotelMapActivity hotels = open(a, HotelMapActivity.class);
        ListView list = (ListView) hotels.findViewById(R.id.hotelMapFragment);
        List<String> rows = rows(list);
        assertEquals(4, rows.size());
        assertEquals("Harbor View Hotel 100 Harbor Street 0.4 Miles 850 Steps Map", rows.get(0));
        assertEquals("Central Station Hotel 1 Station Square 2.1 Miles 4400 Steps Map", rows.get(3));
        // Row 1's Map button starts ACTION_VIEW on a geo URI that queries the address, with its
        // spaces written as "+".
        list.getAdapter().getView(1, null, list).findViewById(R.id.mapButton).performClick();
        Intent map = shadowOf(hotels).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:0,0?q=25+Park+Avenue+Springfield", map.getDataString());
    }

    @Test
    public void menuPagesOpenInTheWebViewAndTheFooterShowsItsImage() throws Exception {
        TestSupport.signUp(context, "WALK2026");
        DashboardActivity a = dashboard();
        ImageView footer = (ImageView) a.findViewById(R.id.footerImage);
        assertEquals(R.drawable.scce_footer, shadowOf(footer.getDrawable()).getCreatedFromResId());

        int[] items = {R.id.action_faq, R.id.action_feedback, R.id.action_ada_content, R.id.action_ada_wellness};
        String[] pages = {"FAQ walkfaq", "Feedback walkfeedback", "Diabetes Resources ada2016content",
                "Wellness Activities ada2016wellness"};
        for (int i = 0; i < items.length; i++) {
            shadowOf(a).clickMenuItem(items[i]);
            WebViewActivity web = open(a, WebViewActivity.class);
            WebView view = (WebView) web.findViewById(R.id.webView);
            // Title plus the URL after the common base, for example "FAQ walkfaq".
            assertEquals(pages[i], web.getTitle() + " " + shadowOf(view).getLastLoadedUrl().replace("https://cloudssl.service.example/", ""));
        }
    }
}
