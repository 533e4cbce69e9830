/*
 * Lists nearby Bluetooth step-tracking bands and pairs with the one the user taps. The activity
 * only hosts a nested fragment, which owns the scan. Discovery callbacks fill a name-keyed map on
 * the UI thread. A task posted five seconds after scanning starts, or a pull-to-refresh, copies
 * that map into the list, drops devices unseen for over two minutes and sorts the rest by
 * proximity. Tapping a row stops the scan, makes the device active and connects. On success the
 * pairing is recorded, and then the app either opens the dashboard or first resets the band and
 * waits for it to reconnect.
 */
package com.solrodor.walkingchallenge.app;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solrodor.devices.ConnectedDevice;
import com.solrodor.devices.DeviceCentral;
import com.solrodor.devices.DeviceCentralDelegate;
import com.solrodor.devices.DeviceConnectionHandler;
import com.solrodor.devices.DeviceManager;
import com.solrodor.devices.SparkBand;
import com.solrodor.helpers.Dialogs;
import com.solrodor.services.AbstractService;
import com.solrodor.services.ServiceDelegate;
import com.solrodor.services.ThemeService;
import com.solrodor.services.device.DeviceService;
import com.solrodor.services.sparkband.StepTrackerService;
import com.solrodor.walkingchallenge.app.dashboard.DashboardActivity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Passes the caller's "ResetTrackerOnPair" intent extra to the pairing fragment, and offers a Skip
 * menu action that leads to the dashboard.
 */
public class PairActivity extends BluetoothActivity {

    protected static String TAG = PairActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setTitle("Pair Tracker");

        // The extra defaults to false, so a caller that omits it gets no band reset, even though
        // the fragment's own field starts as true.
        boolean resetTrackerOnPair = getIntent().getBooleanExtra("ResetTrackerOnPair", false);
        Log.v(TAG, "starting activity, resetTrackerOnPair = " + resetTrackerOnPair);

        // On recreation the fragment manager has restored the earlier fragment, rebuilt through
        // its empty constructor, so the caller's flag is set on it again.
        PlaceholderFragment fragment = savedInstanceState == null ? new PlaceholderFragment()
                : (PlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        fragment.setResetTrackerOnPair(resetTrackerOnPair);

        // The add transaction runs only on first creation, because on recreation the restored
        // fragment is already attached to the container.
        setContentView(R.layout.activity_pair);
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pair, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch ( item.getItemId() ) {
            case R.id.action_skip:
                Log.d(TAG, "Skip action");
                // The dashboard is started without finishing this activity, so Back returns to the
                // pairing list.
                startActivity(new Intent(this, DashboardActivity.class));
                break;
            default:
                Log.wtf(TAG, "Unanticipated menu action");
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        /**
         * 120000 ms is two minutes. At each snapshot, devices last seen longer ago than this are
         * left out of the list.
         */
        private static final long STALE_TIME_MS = 120000;
        /**
         * Delay in milliseconds before the one snapshot posted after scanning starts. Later
         * updates come from pull-to-refresh or the next onStart.
         */
        private static final int REFRESH_TIME_MS = 5000;

        /**
         * Decides whether a successful connect is followed by a band reset before the dashboard
         * opens. The activity always overwrites it.
         */
        boolean resetTrackerOnPair = true;

        ArrayAdapter<ConnectedDevice> adapter = null;
        /**
         * Keyed by device name, so a second band with the same name replaces the first. Entries
         * are never removed, so stale bands are filtered out again at every snapshot rather than
         * deleted.
         */
        Map<String,ConnectedDevice> discoveredDevices = new HashMap<String,ConnectedDevice>();
        DeviceCentral central = null;
        SwipeRefreshLayout swipeContainer;
        Handler timerHandler;
        Runnable timer;
        /**
         * Created in waitForReset and kept in fields so that onDestroy can cancel the delayed
         * reconnect and abort tasks.
         */
        Handler disconnectHandler;
        Handler abortHandler;
        /**
         * Holds only the "Initializing tracker" dialog. The pairing dialog in the click handler is
         * a local variable that shadows this field.
         */
        Dialogs.Progress progress;

        public PlaceholderFragment() {
        }


        public boolean isResetTrackerOnPair() {
            return resetTrackerOnPair;
        }

        public void setResetTrackerOnPair(boolean resetTrackerOnPair) {
            this.resetTrackerOnPair = resetTrackerOnPair;
        }

        public BluetoothActivity getBluetoothActivity(){
            return (BluetoothActivity) this.getActivity();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_pair, container, false);

            rootView.findViewById(R.id.pairFooter).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v(TAG, "Personal tracker footer clicked");
                    gotoPersonalTracker();
                }
            });

            // Any active device is disconnected first, so the band is free to be discovered and
            // paired again.
            if (DeviceManager.getInstance(getBluetoothActivity()).getActive() != null)
                DeviceManager.getInstance(getBluetoothActivity()).getActive().disconnect();
            
            adapter = new ArrayAdapter<ConnectedDevice>
                    (this.getActivity(), android.R.layout.simple_list_item_1);
            ListView v = (ListView) rootView.findViewById(R.id.deviceList);
            v.setAdapter(adapter);

            v.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The flow is: stop the scan and the pending snapshot, drop any old link to
                    // the tapped device, make it the active device, and ask the device manager to
                    // connect with the first argument true.
                    final ConnectedDevice item = adapter.getItem(position);
                    Log.i(TAG, "Selected device " + item);
                    stopScan();
                    item.disconnect();
                    DeviceManager.getInstance(getBluetoothActivity()).setActive(item);
                    final Dialogs.Progress progress = new Dialogs.Progress().setProgressTitle("Pairing with Tracker " + item.getName());
                    progress.show(getFragmentManager(), "PAIR_PROGRESS");
                    DeviceManager.getInstance(getBluetoothActivity()).connectIfNeeded(true ,new DeviceManager.ConnectCallback() {
                        @Override
                        public void connectSuccess(final ConnectedDevice device) {
                            // The connect can complete after the fragment has left its activity;
                            // in that case nothing is recorded.
                            if (getActivity() == null) return;
                            // The pairing is stored with the band's name and address, and then
                            // pushed to the server.
                            DeviceService dv = new DeviceService(PlaceholderFragment.this.getActivity());
                            dv.newPairedDevice(item.getName(), item.getAddress());
                            dv.syncPairedDeviceWithServer();
                            Log.v(TAG, "connection after pair is successful");
                            if (resetTrackerOnPair) {
                                Log.v(TAG, "band reset requested");
                                StepTrackerService service = new StepTrackerService(getBluetoothActivity());
                                service.setServiceDelegate(new ServiceDelegate() {
                                    @Override
                                    public void serviceProgress(AbstractService service, int percent) {

                                    }

                                    @Override
                                    public void serviceFinished(AbstractService service) {
                                        progress.dismiss();
                                        // The reset succeeded, so the pairing dialog gives way to
                                        // the wait for the band to reboot and accept a new
                                        // connection.
                                        waitForReset(device);
                                    }

                                    @Override
                                    public void serviceFailed(AbstractService service, String message) {
                                        // The user stays on the list with the band disconnected.
                                        item.disconnect();
                                        progress.dismiss();
                                    }
                                });
                                Log.d(TAG, "performing band reset");
                                service.resetBand();
                            } else {
                                Log.v(TAG, "band reset not needed");
                                progress.dismiss();
                                gotoDashboard();
                            }
                        }
                        @Override
                        public void connectFail(boolean noDevice) {
                            progress.dismiss();
                            // Scanning resumes but the snapshot task is not posted again, so new
                            // bands appear after a pull-to-refresh or the next onStart.
                            central.startScan(false);
                        }
                    });
                }
            });

            swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
            // Setup refresh listener which triggers new data loading
            swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    Log.v(TAG, "pull to refresh activated");
                    takeDiscoveredSnapshot();
                    // takeDiscoveredSnapshot completes synchronously, so the indicator can be
                    // cleared right away.
                    swipeContainer.setRefreshing(false);
                }
            });
            // Configure the refreshing colors
            swipeContainer.setColorSchemeResources(R.color.heka_secondary_color,
                    android.R.color.holo_green_light, android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);

            central = DeviceCentral.getInstance(getBluetoothActivity());
            // The delegate is set on a shared central instance. Found devices are handed to the UI
            // thread before touching the map, which takeDiscoveredSnapshot also reads on that
            // thread. Discoveries that arrive while no activity is attached are dropped.
            central.setDelegate(new DeviceCentralDelegate() {
                @Override
                public void deviceFound(final ConnectedDevice device) {
                    Activity act = getActivity();
                    if (act != null) {
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(device instanceof SparkBand){ //Currently we only want bands to be showed in this screen
                                    Log.i(TAG,"Adding device with name "+device.getName());
                                    discoveredDevices.put(device.getName(), device);
                                }
                            }
                        });
                    }
                }
            });

            // Created on the main thread, so the snapshot task runs there as well.
            timerHandler = new Handler();
            handleBranding(rootView);

            return rootView;
        }


        /**
         * Scanning is paused while the adapter is rebuilt from the map, and then restarted. For
         * example, bands last seen 10 s, 30 s and 150 s ago produce a list of the first two, with
         * the higher proximity first.
         */
        final void takeDiscoveredSnapshot() {
            central.stopScan();
            adapter.clear();
            adapter.addAll(discoveredDevices.values());
            removeStaleDevices(adapter);
            sortByProximity(adapter);
            central.startScan(false);
        }

        private void handleBranding(View rootView) {
            ThemeService themeService = ThemeService.getInstance();
            if (!themeService.showBrandingFooter())
                rootView.findViewById(R.id.brandingFooter).setVisibility(View.GONE);
            ImageView bv = (ImageView) rootView.findViewById(R.id.braceletView);
            bv.setImageResource(themeService.getBraceletImage());
            TextView bt = (TextView) rootView.findViewById(R.id.braceletTitle);
            bt.setText(themeService.getBraceletTitle());
        }

        @Override
        public void onStart() {
            super.onStart();
            Log.i(TAG, "Pair Activity On Start");
            // Only the list is cleared. The map keeps earlier discoveries, so they come back at
            // the next snapshot unless they are stale.
            adapter.clear();

            // A new Runnable is made on each start. stopScan removes it by reference, so this must
            // run before any stopScan call.
            timer = new Runnable() {
                public void run() {
                    takeDiscoveredSnapshot();
                }
            };

            // Scanning and the delayed snapshot start only once Bluetooth is reported enabled.
            // Otherwise the list stays empty.
            getBluetoothActivity().checkBluetoothEnabled( new BluetoothActivity.BluetoothActivityDelegate(){
                @Override
                public void complete(Boolean success, BluetoothAdapter adapter) {
                    if (success) {
                        central.startScan(false);
                        timerHandler.postDelayed(timer, REFRESH_TIME_MS);
                    }
                }
            });
        }


        @Override
        public void onDestroy() {
            super.onDestroy();
            // Cancels a pending reconnect or abort so that neither runs after the fragment is
            // gone.
            if (disconnectHandler != null) disconnectHandler.removeCallbacksAndMessages(null);
            if (abortHandler != null) abortHandler.removeCallbacksAndMessages(null);
        }

        @Override
        public void onPause() {
            super.onPause();
            // Stops both the scan and the pending snapshot. onStart restarts them when the screen
            // returns.
            stopScan();
        }

        final void stopScan() {
            central.stopScan();
            timerHandler.removeCallbacks(timer);
        }

        void gotoDashboard(){
            // A connect that completes after the user left the screen goes nowhere.
            if (getActivity() == null) return;
            central.stopScan();
            Intent intent = new Intent(getActivity(), DashboardActivity.class);
            startActivity(intent);
            getActivity().finish();
        }

        void gotoPersonalTracker() {
            central.stopScan();
            // This activity is not finished, so returning from the personal tracker screen shows
            // this list again.
            Intent i = new Intent(getActivity(), PersonalTrackerActivity.class);
            startActivity(i);
        }

        /**
         * Two timers start together. After 10 s the band is reconnected; a successful connect
         * cancels the abort and opens the dashboard. After 60 s, if not cancelled, the abort
         * closes the dialog and disconnects, which leaves the band 50 s to answer after the
         * reconnect attempt begins.
         */
        final void waitForReset(final ConnectedDevice device) {
            Log.v(TAG, "waiting for band to reset");
            if (getActivity() == null) return;
            // show progress indicator that pairing is complete now and we're waiting for tracker to reboot
            progress = new Dialogs.Progress().setProgressTitle("Initializing tracker " + device.getName());
            progress.show(getFragmentManager(), "RESET_PROGRESS");
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Fields, so that onDestroy can cancel both delayed tasks.
                    disconnectHandler = new Handler();
                    abortHandler = new Handler();

                    disconnectHandler.postDelayed(new Runnable() {
                        public void run() {
                            Log.v(TAG, "trying connect with band after reset");

                            // Any link still held from before the reset is dropped before the
                            // fresh connect.
                            device.disconnect();
                            device.connect(new DeviceConnectionHandler() {
                                public void onComplete(ConnectedDevice connectedDevice) {
                                    // assume reset is complete and we're connected so let the user move on
                                    Log.v(TAG, "band reset success");
                                    // A failure to dismiss the dialog is logged rather than
                                    // thrown, so the user still reaches the dashboard.
                                    try { progress.dismiss(); } catch (Exception ex) { Log.e(TAG, ex.getMessage(), ex); }
                                    // Without this, the abort would still fire at 60 s and
                                    // disconnect the band that just connected.
                                    abortHandler.removeCallbacksAndMessages(null); // cancel abort
                                    gotoDashboard();
                                }
                            });
                        }
                    }, 1 * 10 * 1000);

                    abortHandler.postDelayed(new Runnable() {
                        public void run() {
                            Log.v(TAG, "band reset failed");
                            try {
                                // give up because tracker not responding
                                progress.dismiss();
                                device.disconnect();
                            } catch (Exception ex) { Log.e(TAG, ex.getMessage(), ex); }
                        }
                    }, 6 * 10 * 1000);

                }
            });

        }

        private void sortByProximity(ArrayAdapter<ConnectedDevice> adapter) {
            adapter.sort(new Comparator<ConnectedDevice>() {
                @Override
                public int compare(ConnectedDevice lhs, ConnectedDevice rhs) {
                    // The arguments are swapped to give descending order. For example, proximities
                    // 3 and 7 sort with 7 first.
                    return Integer.valueOf(rhs.getProximity()).compareTo(lhs.getProximity());
                }
            });
        }

        /**
         * Stale items are collected first and removed afterwards, because removing inside the
         * index loop would shift later items and skip some.
         */
        private void removeStaleDevices(ArrayAdapter<ConnectedDevice> adapter) {
            long now = new Date().getTime();
            List<ConnectedDevice> stale = new ArrayList<ConnectedDevice>();
            for (int i = 0; i < adapter.getCount(); i++) {
                ConnectedDevice d = adapter.getItem(i);
                // For example, 130000 ms since last seen is more than 120000 and is removed, while
                // exactly 120000 is kept.
                if (now - d.getTimeLastSeen().getTime() > STALE_TIME_MS)
                    stale.add(d);
            }
            for (ConnectedDevice d : stale)
                adapter.remove(d);
        }
    }
}
