/*
 * Keeps the single paired tracker device in the local database in step with the server. Pairing
 * deletes every stored device, creates one new row and links it to the current user inside one
 * SQLite transaction; unpairing clears that link and then syncs. Syncing chooses create, update or
 * delete on the server from whether a paired device exists and whether it already has a server id,
 * where 0 means it has none yet. Server calls go through Retrofit callbacks, and their failures,
 * like local save failures inside them, are only logged.
 */
package com.solrodor.services.device;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.solrodor.model.Device;
import com.solrodor.model.HekaModel;
import com.solrodor.model.User;
import com.solrodor.model.rest.RestDevice;
import com.solrodor.services.AbstractService;
import com.solrodor.services.user.UserService;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;

import java.sql.SQLException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DeviceService extends AbstractService {

    /**
     * Gives access to the current user, whose paired device is the one this service manages.
     */
    private UserService userService;

    private static final String TAG = DeviceService.class.getSimpleName();

    public DeviceService(Context context) {
        super(context);
        userService = new UserService(context);
    }

    public void syncPairedDeviceWithServer() {
        Log.v(TAG, "syncpairedDeviceWithServer");
        final Device paired = getPairedDevice();
        if (paired != null) {
            // Id 0 means the device has not been created on the server yet, so it is created there
            // and gets its server id back.
            if (paired.getId() == 0) {
                getRest().getRestDevice().create(new RestDevice.Wrapper(paired), new Callback<RestDevice.Wrapper>() {
                    @Override
                    public void success(RestDevice.Wrapper restDevice, Response response) {
                        // The server id is stored, so later syncs update this device there.
                        paired.setId(restDevice.device.getId());
                        // If this local save fails, the server id lives only in memory, and the
                        // next sync that reloads the device from the database will try to create
                        // it on the server again.
                        try {
                            getModel().getDeviceDao().update(paired);
                            Log.d(TAG, "server sync paired device success");
                        }
                        catch(SQLException sqlE) {
                            Log.e(TAG, "Device not updated in local DB");
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        Log.e(TAG, "server sync of paired device failed", retrofitError);
                    }
                });
            }
            else {
                // A device that already has a server id is sent as an update instead.
                updateDeviceOnServer(paired);
            }
        }
        else {
            // With no paired device, the server-side device is deleted.
            deletePairedDeviceOnServer();
            Log.d(TAG, "paired = " + paired+" paired id = " +(paired==null ? "N/A?" : paired.getId()));
        }
    }

    public void updateDeviceOnServer(final Device device) {
        Log.v(TAG, "updateDeviceOnServer");

        // The device is sent under its server id; on success the same local object is saved again,
        // and the device in the reply is not used.
        getRest().getRestDevice().update(String.valueOf(device.getId()), new RestDevice.Wrapper(device), new Callback<RestDevice.Wrapper>() {
            @Override
            public void success(RestDevice.Wrapper restDevice, Response response) {
                try {
                    getModel().getDeviceDao().update(device);
                    Log.d(TAG, "server sync paired device success");
                }
                catch(SQLException sqlE) {
                    Log.e(TAG, "Device not updated in local DB");
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.e(TAG, "server sync of paired device failed", retrofitError);
            }
        });
    }

    private void deletePairedDeviceOnServer() {
        Log.v(TAG, "deleteDeviceOnServer");
        // The delete always passes "0" as the id, since there is no local device to take an id
        // from.
        getRest().getRestDevice().delete("0", new Callback<RestDevice.Wrapper>() {
            @Override
            public void success(RestDevice.Wrapper restDevice, Response response) {
                Log.d(TAG, "server delete device success");
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.e(TAG, "server sync of paired device failed", retrofitError);
            }
        });
    }

    /**
     * Does nothing when there is no current user. The device row itself stays in the device table;
     * only the user's link is cleared. The sync runs only after the user is saved, so it sees no
     * paired device and sends the delete.
     */
    public void unpairDevice( ) {
        User user = userService.getCurrentUser( );
        if (user != null) {
            user.setPairedDevice(null);
            try {
                getModel().getUserDao().update(user);
                syncPairedDeviceWithServer();
            }
            catch(SQLException e) {
                Log.wtf(TAG,"device unpair db update failed");
            }
        }
    }


    /**
     * Returns null when the old devices cannot be deleted; otherwise returns the new Device
     * object. The transaction is committed only if deletion, creation and the user update all
     * succeed.
     */
    public Device newPairedDevice(String name, String address) {
        Log.v(TAG, "pairing new device, name = " + name + ", address = " + address);
        boolean success = false;
        Device paired = null;

        HekaModel model = getModel();
        SQLiteDatabase db = model.getWritableDatabase();
        db.beginTransaction();
        // Removing every stored device first means at most one device row remains once pairing
        // commits.
        success = deleteAll();
        if (success) {
            paired = new Device();
            paired.setName(name);
            paired.setAddress(address);
            try {
                model.getDeviceDao().create(paired);

                User currentUser = userService.getCurrentUser();
                if (currentUser != null) {
                    currentUser.setPairedDevice(paired);
                    model.getUserDao().update(currentUser);
                }
                else {
                    Log.e(TAG, "No current user in the DB");
                    // A device with no user to own it is not kept, so the transaction is marked as
                    // failed.
                    success = false;
                }
            } catch (SQLException exc) {
                Log.e(TAG, "Device creation error", exc);
                success = false;
            }
        }

        if (success) {
            db.setTransactionSuccessful();
        }
        // Without setTransactionSuccessful, ending the transaction rolls back the delete and the
        // insert.
        db.endTransaction();

        return paired;
    }

    /**
     * Null either when there is no current user or when that user has no paired device.
     */
    public Device getPairedDevice() {
        User user = userService.getCurrentUser();

        if (user != null) {
            return user.getPairedDevice();
        }
        else {
            Log.e(TAG, "No current user in the DB");
        }

        return null;
    }

    /**
     * The delete builder has no where clause, so its prepared delete removes every device row. A
     * SQL error is logged and turned into a false result instead of being thrown.
     */
    public boolean deleteAll() {

        boolean success;
        HekaModel model = getModel();
        DeleteBuilder<Device, Integer> builder = model.getDeviceDao().deleteBuilder();

        try {
            PreparedDelete<Device> deleteCall = builder.prepare();
            model.getDeviceDao().delete(deleteCall);
            success = true;
        } catch (SQLException e) {
            Log.e(TAG, "Device delete all error", e);
            success = false;
        }

        return success;
    }

}
