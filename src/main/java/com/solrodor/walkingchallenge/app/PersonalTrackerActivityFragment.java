/*
 * Lets the user pick a step tracker (phone, Fitbit, Jawbone or Garmin) from a screen where each
 * tracker's icon and label share one click listener. Every choice first clears the current pairing
 * through DeviceService, then connects the chosen tracker with one shared handler. When that
 * handler completes, it marks the device active, records it, syncs it with the server, opens the
 * dashboard and finishes the host activity. The manager init calls run in onCreateView, before any
 * listener can fire.
 */
package com.solrodor.walkingchallenge.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrodor.devices.ConnectedDevice;
import com.solrodor.devices.DeviceConnectionHandler;
import com.solrodor.devices.DeviceManager;
import com.solrodor.devices.Fitbit;
import com.solrodor.devices.FitbitManager;
import com.solrodor.devices.Garmin;
import com.solrodor.devices.Jawbone;
import com.solrodor.devices.JawboneManager;
import com.solrodor.devices.PhoneStepTracker;
import com.solrodor.services.device.DeviceService;
import com.solrodor.walkingchallenge.app.dashboard.DashboardActivity;

public class PersonalTrackerActivityFragment extends Fragment {
    protected static String TAG = PersonalTrackerActivityFragment.class.getSimpleName();

    public PersonalTrackerActivityFragment() {
    }

    /**
     * Casts the host activity, so the fragment must be attached to a BluetoothActivity or this
     * throws ClassCastException.
     */
    public BluetoothActivity getBluetoothActivity() {
        return (BluetoothActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Initialised with the host activity here so the static managers are ready before any
        // tracker can be tapped.
        FitbitManager.init(getActivity());
        JawboneManager.init(getActivity());
        PhoneStepTracker.init(getActivity());

        // Shared by all four trackers, and the only path to the dashboard, so nothing leaves this
        // screen until a connect call reports completion.
        final DeviceConnectionHandler handler = new DeviceConnectionHandler() {
            @Override
            public void onComplete(final ConnectedDevice device) {
                Log.v(TAG, "Device connected: " + device.getName());
                // register this new device
                DeviceManager deviceManager = DeviceManager.getInstance(getBluetoothActivity());
                // The device is made active before it is recorded and synced, and the dashboard
                // opens only after both.
                deviceManager.setActive(device);
                recordNewPairedDevice(device);
                gotoDashboard();
            }
        };


        View rootView = inflater.inflate(R.layout.fragment_personal_tracker, container, false);

        bindListener(rootView, R.id.phoneIcon, R.id.phoneLabel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG,"Phone tracker selected");
                unpair();
                PhoneStepTracker psp = PhoneStepTracker.getInstance();
                psp.connect(handler);
            }
        });

        bindListener(rootView, R.id.fitbitIcon, R.id.fitbitLabel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "Fitbit tracker selected");
                unpair();
                Fitbit fitbit = new Fitbit();
                // Unlike the other trackers, Fitbit calls forget before connect.
                fitbit.forget();
                fitbit.connect(handler);
            }
        });

        bindListener(rootView, R.id.jawboneIcon, R.id.jawboneLabel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG,"Jawbone tracker selected");
                unpair();
                Jawbone jawbone = new Jawbone();
                jawbone.connect(handler);
            }
        });

        bindListener(rootView, R.id.garminIcon, R.id.garminLabel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG,"Garmin tracker selected");
                unpair();
                final Garmin garmin = new Garmin(getActivity());
                // Garmin disconnects first, and its callback hands back the device being paired.
                // That device is stored on the host activity before connect runs, and a null
                // device ends the flow with no connect.
                garmin.disconnect(new DeviceConnectionHandler() {
                    @Override
                    public void onComplete(ConnectedDevice pairingDevice) {
                        if (pairingDevice == null) {return;}
                        ((PersonalTrackerActivity) getActivity()).pairingDevice = pairingDevice;
                        garmin.connect(handler);
                    }
                });
            }
        });


        // Both the icon and the label are hidden, so the phone option cannot be tapped where phone
        // step tracking is unavailable.
        if (! PhoneStepTracker.isAvailable(getActivity())) {
            rootView.findViewById(R.id.phoneIcon).setVisibility(View.GONE);
            rootView.findViewById(R.id.phoneLabel).setVisibility(View.GONE);
        }


        return rootView;
    }

    /**
     * Gives the icon and the label the same listener, so tapping either one selects the tracker.
     */
    private void bindListener(View root, int icon, int label, View.OnClickListener listener) {
        root.findViewById(icon).setOnClickListener(listener);
        root.findViewById(label).setOnClickListener(listener);
    }

    void gotoDashboard() {
        Intent i = new Intent(getActivity(), DashboardActivity.class);
        startActivity(i);
        // Finishing the host activity drops this selection screen, so Back from the dashboard does
        // not return here.
        getActivity().finish();
    }

    /**
     * Called at the start of every selection, so only the newly connected tracker stays paired.
     */
    private void unpair() {
        DeviceService ds = new DeviceService(getActivity());
        ds.unpairDevice();

    }


    private void recordNewPairedDevice(ConnectedDevice device) {

        DeviceService deviceService = new DeviceService(getActivity());

        // Only the device name is recorded, and the second argument is passed as null.
        deviceService.newPairedDevice(device.getName(), null);

        // tell the server about the new device
        deviceService.syncPairedDeviceWithServer();
    }
}
