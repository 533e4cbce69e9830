/*
 * Hosts the step-tracker dashboard: an activity that owns the options menu and a retained
 * MainFragment that drives syncing and draws the step history. A sync starts from onStart, a tap
 * on the top panel or a child fragment's request. It connects through DeviceManager, syncs the
 * tracker clock and asks StepTrackerService for the step history; the service delegate's finish
 * callback then redraws the pager, graph and list from the locally stored daily StepSums. Child
 * fragments announce themselves through the ready callbacks, and the activity holds them until
 * MainFragment attaches, then hands them over in onMainFragmentAttach. Battery level is shown only
 * for a battery-powered active device, and a one-minute timer refreshes it between onStart and
 * onStop.
 */
package com.solrodor.walkingchallenge.app.dashboard;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.solrodor.devices.BatteryPowered;
import com.solrodor.devices.ConnectedDevice;
import com.solrodor.devices.DeviceManager;
import com.solrodor.devices.FitbitManager;
import com.solrodor.devices.StepTracker;
import com.solrodor.helpers.Dialogs;
import com.solrodor.helpers.Formatters;
import com.solrodor.helpers.ImageHelper;
import com.solrodor.helpers.WebViewActivity;
import com.solrodor.model.Device;
import com.solrodor.model.ModelManager;
import com.solrodor.model.User;
import com.solrodor.services.AbstractService;
import com.solrodor.services.ServiceDelegate;
import com.solrodor.services.ThemeService;
import com.solrodor.services.device.DeviceService;
import com.solrodor.services.sparkband.StepTrackerService;
import com.solrodor.services.stepsblock.StepSums;
import com.solrodor.services.stepsblock.StepsBlockService;
import com.solrodor.services.user.UserService;
import com.solrodor.walkingchallenge.app.BluetoothActivity;
import com.solrodor.walkingchallenge.app.LoginActivity;
import com.solrodor.walkingchallenge.app.PairActivity;
import com.solrodor.walkingchallenge.app.R;
import com.solrodor.walkingchallenge.app.account.AccountSettingsActivity;
import com.solrodor.walkingchallenge.app.history.HistoryListFragment;
import com.solrodor.walkingchallenge.app.leaderboard.LeaderboardActivity;
import com.solrodor.walkingchallenge.app.scanqr.ScanQRActivity;

import java.util.Date;

/**
 * Delegate for the graph, daily-steps and history-list fragments; it forwards their events to
 * MainFragment, which does the work.
 */
public class DashboardActivity extends BluetoothActivity implements HistoryGraphFragment.HistoryGraphFragmentDelegate,
        DailyStepsFragment.DailyStepsDelegate, HistoryListFragment.HistoryListFragmentDelegate {

    /**
     * Log tag shared by the activity and the nested MainFragment.
     */
    static final String TAG = DashboardActivity.class.getSimpleName();

    /**
     * Holds a graph fragment that reported ready before MainFragment attached, for
     * onMainFragmentAttach to hand over; the two fields below work the same way.
     */
    private HistoryGraphFragment historyGraphFragment;

    private DailyStepsFragment dailyStepsFragment;

    private HistoryListFragment historyListFragment;

    /**
     * Set in onCreate on first launch and again from MainFragment.onAttach, so after a recreation
     * it points at the retained instance; menu actions and child callbacks use it without a null
     * check.
     */
    private MainFragment mainFragment;


    /**
     * Titles the window with the current user's nickname, e.g. a nickname of Sam gives "Sam's
     * Dashboard", and falls back to "Dashboard" when there is no user.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_dashboard);

        User user = new UserService(this).getCurrentUser();
        this.setTitle(user == null ? "Dashboard" : user.getNickName() + "'s Dashboard");

        // A non-null bundle means the activity is being recreated and the fragment manager
        // restores the existing MainFragment, so adding one here too would stack a second
        // dashboard.
        if (bundle == null) {
            mainFragment = new MainFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, mainFragment).commit();
        }
    }


    /**
     * Called from MainFragment.onAttach to pass on child fragments that signalled ready earlier;
     * the held fields are not cleared, so a later attach hands over the same instances again.
     */
    protected void onMainFragmentAttach(MainFragment fragment) {
        mainFragment = fragment;
        if (historyGraphFragment != null) {
            mainFragment.setGraphFragment(historyGraphFragment);
        }
        if (historyListFragment != null) {
            mainFragment.setHistoryListFragment(historyListFragment);
        }
        if (dailyStepsFragment != null) {
            mainFragment.setActiveTodayFragment(dailyStepsFragment);
        }
    }


    /**
     * Retained fragment that owns the dashboard views, the StepTrackerService used for syncing and
     * the StepSums last drawn; the activity routes every child-fragment event into it.
     */
    public static class MainFragment extends Fragment {

        private ImageView trackerImage;

        private View branding;

        private View brandingBorder;

        /**
         * Sums last drawn. presentStepHistory compares fresh sums with it to skip redraws, and its
         * size bounds pager navigation; it starts empty.
         */
        StepSums currentSums = new StepSums();

        HistoryGraphFragment graphFragment;

        HistoryListFragment historyListFragment;

        private DailyStepsFragment activeTodayFragment;

        ViewPager viewPager;

        private View topPanel;

        TextView syncMessage;

        ProgressBar syncProgress;

        private ProgressBar batteryvalue;

        private TextView batterylabel;

        /**
         * Battery refresh runnable that re-posts itself on timerHandler until onStop removes it.
         */
        Runnable timer;

        Handler timerHandler;

        /**
         * The one service instance whose delegate drives sync progress and the redraw after a
         * sync.
         */
        StepTrackerService bandService;

        DailyStepsPageAdapter pageAdapter;

        /**
         * Latest progress animation; each call to animateSyncProgress replaces it with a new one.
         */
        ObjectAnimator progressAnimator;

        private TabHost tabHost;

        private ImageButton stepBoosterButton;

        public void setHistoryListFragment(HistoryListFragment historyListFragment) {
            this.historyListFragment = historyListFragment;
        }

        /**
         * Gives the graph the sums drawn so far, so a graph that becomes ready after the first
         * redraw still shows data.
         */
        public void setGraphFragment(HistoryGraphFragment graphFragment) {
            this.graphFragment = graphFragment;
            this.graphFragment.setStepSums(currentSums);
        }
        public BluetoothActivity getBluetoothActivity() {
            return (BluetoothActivity) getActivity();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Log.v(TAG, "onCreateView");

            FitbitManager.init(getActivity());

            View view = inflater.inflate(R.layout.fragment_dashboard, container, false);

            trackerImage = (ImageView) view.findViewById(R.id.trackerImage);
            updateTrackerIcon();

            topPanel = view.findViewById(R.id.topPanel);
            syncMessage = (TextView) view.findViewById(R.id.syncMessage);
            syncProgress = (ProgressBar) view.findViewById(R.id.syncProgress);

            // The delegate carries the UI side of a sync. Progress percentages animate the bar;
            // finish waits 2000 ms, then redraws from the stored sums, refreshes the battery and
            // resets the bar; failure clears the daily fragment's sync status.
            bandService = new StepTrackerService(getBluetoothActivity());
            bandService.setServiceDelegate(new ServiceDelegate() {
                @Override
                public void serviceProgress(AbstractService service, int percent) {
                    Log.v(TAG, "serviceProgress");
                    animateSyncProgress(percent);
                }

                @Override
                public void serviceFinished(AbstractService service) {
                    Log.v(TAG, "serviceFinished");
                    // A handler on the main looper puts the redraw on the UI thread whatever
                    // thread calls serviceFinished.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            presentStepHistory();
                            if (probeBatteryPoweredTracker() != null) {
                                presentBatteryPower();
                            }
                            syncProgress.setProgress(0);
                        }
                    }, 2000);
                }

                @Override
                public void serviceFailed(AbstractService service, String errorMessage) {
                    // With no active daily-steps fragment nothing is reset here, not even the
                    // progress bar.
                    if (getActiveTodayFragment() != null) {
                        getActiveTodayFragment().showSyncStatus(false);
                        syncProgress.setProgress(0);
                    }
                }
            });

            viewPager = (ViewPager) view.findViewById(R.id.pager);
            // Keeps the graph in step with the pager: selecting page N highlights day N in the
            // graph, so both use the same day index.
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(final int position) {
                    if (getActivity() == null) {
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (graphFragment != null) {
                                graphFragment.highlightAndShow(position);
                            }
                        }
                    });
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            batterylabel = (TextView) view.findViewById(R.id.batteryLabel);
            batteryvalue = (ProgressBar) view.findViewById(R.id.batteryValue);
            // Created while onCreateView runs on the UI thread, so the battery timer posts its
            // runs there.
            timerHandler = new Handler();

            tabHost = (TabHost) view.findViewById(R.id.tabHost);
            // setup() must run before addTab on a TabHost found by id; the two tabs show the tab1
            // and tab2 content as Trend and List.
            tabHost.setup();

            // create the one Tab
            TabHost.TabSpec tabSpec = tabHost.newTabSpec("Tab One");
            tabSpec.setContent(R.id.tab1);
            tabSpec.setIndicator("Trend");
            tabHost.addTab(tabSpec);

            TabHost.TabSpec tabSpec2 = tabHost.newTabSpec("Tab Two");
            tabSpec2.setContent(R.id.tab2);
            tabSpec2.setIndicator("List");
            tabHost.addTab(tabSpec2);

            // A tap on the top panel starts a manual sync, the same path onStart uses.
            topPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    extractStepHistory();
                }
            });

            stepBoosterButton = (ImageButton) view.findViewById(R.id.tevaStepBooster);
            stepBoosterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), ScanQRActivity.class));
                }
            });
            handleBranding(view);
            // Keeps this instance and its fields across configuration changes, which is why the
            // activity adds it only on first creation.
            setRetainInstance(true);
            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            if (savedInstanceState != null) {
                // This is probably a screen rotation. We will redraw the UI with the current model data.
                presentStepHistory();
            }
        }

        /**
         * Applies theme switches to the branding views. The logo and its border need both the
         * theme flag and a display at least 1776 pixels high, e.g. a height of 1920 shows them and
         * 1280 hides them. The booster image is set even when the button is hidden.
         */
        private void handleBranding(View view){
            ThemeService themeService = ThemeService.getInstance();
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            Log.v(TAG, "Display height = " + outMetrics.heightPixels);

            // only show the logos on taller displays, otherwise they cover too much of the image
            if (!themeService.showBrandingLogoOnDashboard() || outMetrics.heightPixels < 1776) {
                view.findViewById(R.id.branding).setVisibility(View.GONE);
                view.findViewById(R.id.brandingBorder).setVisibility(View.GONE);
            }
            if (!themeService.showBrandingFooter()) {
                view.findViewById(R.id.brandingFooter).setVisibility(View.GONE);
            }

            if (!themeService.showStepBooster()) {
                stepBoosterButton.setVisibility(View.GONE);
            }

            stepBoosterButton.setImageResource(ThemeService.getInstance().getBoosterButtonImage());
        }

        /**
         * Animates the sync bar from its current value to newProgress over one second on the UI
         * thread, e.g. from 10 to 20 once the tracker connects; it does nothing while the fragment
         * is detached.
         */
        public void animateSyncProgress(final int newProgress) {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int currentProgress = syncProgress.getProgress();
                    progressAnimator = ObjectAnimator.ofInt(syncProgress, "progress", currentProgress, newProgress);
                    progressAnimator.setDuration(1000);
                    progressAnimator.start();
                }
            });
        }

        /**
         * Starts a sync and at once draws the stored history without waiting for it, then sets up
         * the battery display. The graph is pointed at the newest day, index size minus one (-1
         * while no sums are drawn).
         */
        @Override
        public void onStart() {
            Log.v(TAG, "onStart");
            super.onStart();

            extractStepHistory();
            presentStepHistory();
            if (probeBatteryPoweredTracker() != null) {
                batterylabel.setVisibility(View.VISIBLE);
                batteryvalue.setVisibility(View.VISIBLE);
                // we will update the screen on a 60 second interval to show a fresh battery reading
                timer = new Runnable() {
                    @Override
                    public void run() {
                        presentBatteryPower();
                        timerHandler.postDelayed(timer, BATTERY_STATUS_REFRESH_MS);
                    }
                };
                // The first run happens at once; each run posts the next one
                // BATTERY_STATUS_REFRESH_MS later.
                timer.run();
            } else {
                batterylabel.setVisibility(View.GONE);
                batteryvalue.setVisibility(View.GONE);
            }
            if (graphFragment != null) {
                graphFragment.highlightAndShow(currentSums.size() - 1);
            }

            updateTrackerIcon();
        }

        /**
         * Removing the pending timer ends the self-reposting battery loop started in onStart.
         */
        @Override
        public void onStop() {
            super.onStop();
            timerHandler.removeCallbacks(timer);
        }

        /**
         * Registers with the activity so that child fragments held there reach this instance; a
         * host that is not a DashboardActivity causes a ClassCastException.
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                Log.d(TAG, "Attaching fragment");
                ((DashboardActivity) activity).onMainFragmentAttach(this);
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
            }
        }

        /**
         * Shows "Syncing..." and sets the bar to 10, then connects. On success the bar goes to 20,
         * the tracker clock is synced and the history extract starts 2500 ms later, and the
         * bandService delegate reports the rest. On failure the bar resets and a not-paired result
         * offers pairing.
         */
        public void extractStepHistory() {
            Log.v(TAG, "extract step history");
            syncMessage.setText("Syncing...");
            animateSyncProgress(10);
            DeviceManager.getInstance(getBluetoothActivity()).connectIfNeeded(true, new DeviceManager.ConnectCallback() {
                @Override
                public void connectSuccess(ConnectedDevice device) {
                    animateSyncProgress(20);
                    Log.v(TAG, "connectSuccess");
                    if (getActivity() == null) {
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // We choose to try to sync the local time with the tracker time once we make a connection
                            bandService.synchronizeTime();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    bandService.extractStepHistory();
                                }
                            }, 2500);

                        }
                    });
                }

                @Override
                public void connectFail(boolean notPaired) {
                    Log.v(TAG, "connectFail");
                    // When this callback runs on the UI thread, runOnUiThread makes
                    // presentLastSync run at once, so the failure text set below replaces its
                    // message.
                    presentLastSync();
                    if (notPaired) {
                        handleNotPaired();
                    }
                    syncProgress.setProgress(0);
                    syncMessage.setText("Tracker did not connect");
                }
            });
        }

        /**
         * Requests a fresh battery reading through bandService, whose delegate redraws when it
         * finishes. It is skipped while no daily fragment is known or a sync is running.
         */
        public void extractBatteryStatus() {
            Log.v(TAG, "extract battery status");

            if (getActiveTodayFragment() == null || getActiveTodayFragment().isSyncing()) {
                // This prevents going through to check connection if we do a manual battery extract while we're in a sync action
                // (otherwise we get a weird use case where the sync spinner would keep spinning after the sync is complete)
                Log.v(TAG, "Sync in progress, skipping battery status extract");
                return;
            }

            DeviceManager.getInstance(getBluetoothActivity()).connectIfNeeded(false, new DeviceManager.ConnectCallback() {
                @Override
                public void connectSuccess(ConnectedDevice device) {
                    Log.v(TAG, "connect success");
                    bandService.extractBatteryStatus();
                }

                @Override
                public void connectFail(boolean notPaired) {
                    Log.v(TAG, "connect fail");
                }

            });

        }

        /**
         * Offers to open PairActivity through an error dialog; it is a no-op while detached.
         */
        void handleNotPaired() {
            if (getActivity() == null) return;
            Dialogs.ErrorDialog dialogFragment = new Dialogs.ErrorDialog()
                    .setErrorMessage("There is no tracker paired", "Pair Tracker ?", true);

            dialogFragment.delegate = new Dialogs.DialogDelegate() {
                @Override
                public void onOk() {
                    Intent intent = new Intent(getActivity(), PairActivity.class);
                    getActivity().startActivity(intent);
                }

                @Override
                public void onCancel() {
                }
            };
            dialogFragment.show(getActivity().getSupportFragmentManager(), "PAIR_DEVICE");
        }

        /**
         * Reads daily sums from local step blocks and redraws only when they differ from
         * currentSums. On a change it rebuilds the pager, jumps to the last page, updates the
         * graph and list and uploads unsynchronized blocks. The last-sync text and battery are
         * refreshed either way.
         */
        final void presentStepHistory() {
            Log.v(TAG, "presentStepHistory");
            final StepSums sums = new StepsBlockService(getActivity()).getStepSumsByDay().normalize();
            // Only redraw if the sums have changed from before
            if (!currentSums.equals(sums)) {
                Log.d(TAG, "Step sums changed, refreshing UI");
                // currentSums is replaced before the detach check, so a detached call still counts
                // as drawn and the next equal read skips the redraw.
                currentSums = sums;
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (viewPager == null) {
                            return;
                        }
                        // Each change gets a fresh adapter on this fragment's child fragment
                        // manager (the activity's one is busy while onStart runs, and the adapter
                        // commits at once). Old pager views are removed before the new sums are set.
                        pageAdapter = new DailyStepsPageAdapter(getChildFragmentManager());
                        viewPager.setAdapter(pageAdapter);
                        viewPager.removeAllViews();
                        pageAdapter.setStepSums(sums);

                        // The last page is the newest day; e.g. a count of 7 gives pages 0 to 6
                        // and selects 6.
                        viewPager.setCurrentItem(pageAdapter.getCount() - 1);
                        if (graphFragment != null) {
                            graphFragment.setStepSums(sums);
                        }
                        if (historyListFragment != null) {
                            historyListFragment.refresh();
                        }
                    }
                });
                uploadStepHistory();
            } else {
                Log.d(TAG, "No change in step sums detected, no UI refresh needed");
            }
            presentLastSync();
            if (probeBatteryPoweredTracker() != null) {
                presentBatteryPower();
            }
        }

        /**
         * Pushes stored step blocks not yet synchronized; presentStepHistory calls it only after
         * the drawn sums change.
         */
        private void uploadStepHistory() {
            Log.v(TAG, "uploadStepHistory");
            StepsBlockService stepsBlockService = new StepsBlockService(getActivity());
            stepsBlockService.syncUnsynchronizedStepsBlocks();
        }

        /**
         * Writes the paired device's last sync date and time into the sync message, or "No steps
         * synced yet" when nothing is paired or it has never synced. The text is set on the UI
         * thread.
         */
        final void presentLastSync() {
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.v(TAG, "presentLastSync");
                    Device device = new DeviceService(getActivity()).getPairedDevice();
                    if (device == null || device.getLastSync() == null) {
                        Log.v(TAG, "presentLastSync nothing paired");
                        syncMessage.setText("No steps synced yet");
                    } else {
                        Date date = device.getLastSync();
                        syncMessage.setText("Last steps synced " + Formatters.dateFormatter().format(date) + " " + Formatters.timeFormatter().format(date));
                    }
                }
            });
        }

        /**
         * Shows the paired device's stored battery percent. With no reading yet it shows ?% and
         * starts a separate StepTrackerService extract; a reading older than
         * BATTERY_CHECK_TIMEOUT_MS triggers extractBatteryStatus. E.g. a reading 7 minutes old
         * gives 420000 ms, which is above 300000, so it is refreshed. With no paired device only
         * the widgets become visible.
         */
        final void presentBatteryPower() {
            Log.v(TAG, "presentBatteryPower");
            // Make sure the battery widgets are visible
            batterylabel.setVisibility(View.VISIBLE);
            batteryvalue.setVisibility(View.VISIBLE);

            Device device = new DeviceService(getActivity()).getPairedDevice();
            if (device != null) {
                int value = device.getBatteryPercent();
                if (device.getLastBatteryUpdate() == null) {
                    batterylabel.setText("?%");
                    // Trigger a battery status extract and let it run off of its own threads / callbacks
                    StepTrackerService stepTrackerService = new StepTrackerService(getBluetoothActivity());
                    stepTrackerService.extractBatteryStatus();
                } else {
                    batterylabel.setText(value + "%");

                    // if our battery status is more than 5 minutes old, refresh it
                    // (if we have a healthy connection to the tracker it will refresh the screen automatically)
                    long diff = Math.abs(new Date().getTime() - device.getLastBatteryUpdate().getTime());

                    if (diff > BATTERY_CHECK_TIMEOUT_MS) {
                        Log.v(TAG, "Battery status deemed too old, refreshing battery status");
                        extractBatteryStatus();
                    }
                }
                // The bar takes the stored percent even when the label shows ?%.
                batteryvalue.setProgress(value);
            }
        }

        /**
         * Returns the active connected device cast to BatteryPowered, or null when there is none
         * or it is not battery powered; the result decides whether battery widgets are shown.
         */
        final BatteryPowered probeBatteryPoweredTracker() {
            // check if the current paired tracker is battery powered
            // if not, don't show battery info on the screen
            DeviceManager deviceManager = DeviceManager.getInstance(getBluetoothActivity());
            ConnectedDevice device = deviceManager.getActive();
            Log.v(TAG, "Active device = " + device);
            if (device != null && device instanceof BatteryPowered) {
                Log.v(TAG, "Active device is battery powered");
                return (BatteryPowered) device;
            } else {
                Log.v(TAG, "Active device is not battery powered");
                return null;
            }
        }

        // tells us which icon to put in the corner based on the currently paired device
        // if there isn't one we'll just display a generic bracelet
        private void updateTrackerIcon() {
            // Width in pixels is 100 for Phone and 200 for the Fitbit, Jawbone or Garmin logos.
            // When no device is paired or its name matches none of these, the default bracelet is
            // shown at 88. Names are compared exactly, case included.
            int iconId;
            int width = 200;
            DeviceService deviceService = new DeviceService(getActivity());
            Device pairedDevice = deviceService.getPairedDevice();

            // default image
            iconId = ThemeService.getInstance().getBraceletImage();

            if (pairedDevice != null) {
                String deviceName = pairedDevice.getName();

                if (deviceName.equals("Phone")) {
                    iconId = ImageHelper.getResId("phone_icon");
                    width = 100;
                } else if (deviceName.equals("Fitbit")) {
                    iconId = ImageHelper.getResId("fitbit_logo");
                } else if (deviceName.equals("Jawbone")) {
                    iconId = ImageHelper.getResId("jawbone_logo");
                } else if (deviceName.equals("Garmin")) {
                    iconId = ImageHelper.getResId("garmin_logo_on_w");
                } else {
                    width = 88;
                }
            } else {
                width = 88; // already set as default tracker img
            }

            trackerImage.setImageResource(iconId);
            trackerImage.getLayoutParams().width = width;
            trackerImage.invalidate();
        }

        public DailyStepsFragment getActiveTodayFragment() {
            return activeTodayFragment;
        }

        public void setActiveTodayFragment(DailyStepsFragment activeTodayFragment) {
            this.activeTodayFragment = activeTodayFragment;
            presentLastSync();  // Without this, the non-date-related snychronization elements do not show up at startup (on active fragment attaching)
        }

        /**
         * Moves one page forward unless already on the last index of currentSums; e.g. with 7 days
         * and page 6 it stays put.
         */
        public void gotoTomorrow() {
            int current = viewPager.getCurrentItem();
            Log.v(TAG, "gotoTomorrow from " + current);
            if (current < currentSums.size() - 1) {
                viewPager.setCurrentItem(current + 1, true);
            }
        }

        /**
         * Moves one page back unless already on page 0.
         */
        public void gotoYesterday() {
            int current = viewPager.getCurrentItem();
            Log.v(TAG, "gotoYesterday from " + current);
            if (current > 0) {
                viewPager.setCurrentItem(current - 1, true);
            }
        }
    }

    /**
     * Inflates the dashboard menu and hides the entries the theme turns off; the two custom
     * entries share one flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ThemeService themeService = ThemeService.getInstance();
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);


        if (!themeService.showHotelSteps()) {
            MenuItem item = menu.findItem(R.id.action_ada_hotelmap);
            item.setVisible(false);
        }

        if (!themeService.showCustomMenuEntries()) {
            MenuItem item = menu.findItem(R.id.action_ada_content);
            item.setVisible(false);
            MenuItem item_wellness = menu.findItem(R.id.action_ada_wellness);
            item_wellness.setVisible(false);
        }

        if (!themeService.showLeaderBoard()){
            MenuItem item = menu.findItem(R.id.action_leaderboard);
            item.setVisible(false);
        }

        return true;
    }

    /**
     * Runs the chosen action and then returns the superclass result for every item, handled or
     * not.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_find_my_tracker:
                Log.d(TAG, "Find My Tracker action");
                // Find My Tracker casts the connected device to StepTracker and turns its buzzer
                // on; a not-paired failure goes through MainFragment's pairing dialog.
                DeviceManager.getInstance(this).connectIfNeeded(true, new DeviceManager.ConnectCallback() {
                    @Override
                    public void connectSuccess(ConnectedDevice device) {
                        StepTracker tracker = (StepTracker)device;
                        tracker.buzzer(true);
                    }

                    @Override
                    public void connectFail(boolean notPaired) {
                        if (notPaired) {
                            mainFragment.handleNotPaired();
                        }
                    }

                });

                break;
            case R.id.action_account_settings:
                Log.d(TAG, "Account Settings action");
                Intent intent = new Intent(this, AccountSettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.action_faq:
                Log.d(TAG, "FAQ Action");
                // The FAQ and feedback paths come from the theme, while the two custom entries
                // below use fixed paths.
                pushUrl("FAQ", "https://cloudssl.service.example/" + ThemeService.getInstance().getFaqPath());
                break;
            case R.id.action_feedback:
                Log.d(TAG,"Feedback action");
                pushUrl("Feedback", "https://cloudssl.service.example/" + ThemeService.getInstance().getFeedbackPath());
                break;
            case R.id.action_ada_hotelmap:
                startActivity(new Intent(this, HotelMapActivity.class));
                break;
            case R.id.action_ada_content:
                pushUrl("Diabetes Resources", "https://cloudssl.service.example/" + "ada2016content");
                break;
            case R.id.action_ada_wellness:
                pushUrl("Wellness Activities", "https://cloudssl.service.example/" + "ada2016wellness");
                break;
            case R.id.action_leaderboard:
                startActivity(new Intent(this, LeaderboardActivity.class));
                break;
            // Logout wipes stored users, devices, step blocks and the REST cookies, then opens
            // login in a cleared task and finishes this activity.
            case R.id.action_logout:
                Log.d(TAG, "Logout action");
                new UserService(this).deleteAll();
                new DeviceService(this).deleteAll();
                new StepsBlockService(this).deleteAll();
                ModelManager.getInstance(this).getRest().forgetCookies();
                Intent loginIntent = new Intent(this, LoginActivity.class);
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(loginIntent);
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens WebViewActivity with the title and URL passed as the Title and ContentUrl extras.
     */
    private void pushUrl(String title, String url) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("Title", title);
        intent.putExtra("ContentUrl", url);
        startActivity(intent);
    }

    /**
     * 300000 ms; a stored battery reading older than this is requested again.
     */
    private static final int BATTERY_CHECK_TIMEOUT_MS = 5 * 60 * 1000;

    /**
     * 60000 ms between runs of the battery display timer.
     */
    private static final int BATTERY_STATUS_REFRESH_MS = 60 * 1000;

    /**
     * Each ready callback hands the fragment straight to MainFragment when it exists and otherwise
     * holds it for onMainFragmentAttach.
     */
    @Override
    public void ready(HistoryGraphFragment fragment) {
        if (mainFragment != null) {
            mainFragment.setGraphFragment(fragment);
        } else {
            historyGraphFragment = fragment;
        }
    }

    @Override
    public void ready(DailyStepsFragment fragment) {
        if (mainFragment != null) {
            mainFragment.setActiveTodayFragment(fragment);
        } else {
            dailyStepsFragment = fragment;
        }
    }

    @Override
    public void ready(HistoryListFragment fragment) {
        if (mainFragment != null) {
            mainFragment.setHistoryListFragment(fragment);
        } else {
            historyListFragment = fragment;
        }
    }

    /**
     * Taps on the graph take no action.
     */
    @Override
    public void onTap(HistoryGraphFragment fragment) {

    }

    /**
     * The requesting fragment becomes the active one before the sync starts, so a sync failure
     * updates its status.
     */
    @Override
    public void onSynchronizeRequest(DailyStepsFragment fragment) {
        Log.d(TAG, "onSynchronizeRequest");
        mainFragment.setActiveTodayFragment(fragment);
        mainFragment.extractStepHistory();
    }

    /**
     * Navigation also records the sender as active, which refreshes the last-sync text through
     * setActiveTodayFragment.
     */
    @Override
    public void onPreviousClick(DailyStepsFragment fragment) {
        mainFragment.setActiveTodayFragment(fragment);
        mainFragment.gotoYesterday();
    }

    @Override
    public void onNextClick(DailyStepsFragment fragment) {
        mainFragment.setActiveTodayFragment(fragment);
        mainFragment.gotoTomorrow();
    }

}
