package com.solrodor.devices;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.solrodor.helpers.WebViewActivity;
import com.solrodor.model.ModelManager;
import com.solrodor.model.rest.RestDevice;
import com.solrodor.services.AbstractService;
import com.solrodor.services.ServiceDelegate;
import com.solrodor.services.sparkband.StepTrackerSteps;
import com.solrodor.services.stepsblock.StepsBlockService;
import com.solrodor.walkingchallenge.app.R;

import java.util.ArrayList;
import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Garmin's cloud feeds the user's steps into the app's server as steps blocks. Linking opens the
 * server's Garmin link page; a sync collects the server's blocks.
 */
public class Garmin extends ServerConnectedTracker {

    private static final String TAG = Garmin.class.getSimpleName();

    private static final String NAME = "Garmin";

    /**
     * PersonalTrackerActivity waits for this request code to run the pending handler.
     */
    public static final int CONNECT_REQUEST_CODE = 5729;

    public Garmin( Activity activity ) {
        super( activity );
    }

    public static boolean is( String name ) {
        return NAME.equals( name );
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Opens the link page for a result. The handler waits until the host activity passes the
     * result on through callPendingConnectionHandler.
     */
    @Override
    public void connect( DeviceConnectionHandler handler ) {
        pendingConnectionHandler = handler;
        String endpoint = activity.getString( R.string.rest_endpoint );
        Intent intent = new Intent( activity, WebViewActivity.class );
        intent.putExtra( "Title", NAME );
        intent.putExtra( "ContentUrl", endpoint + "/garmin/connect" );
        intent.putExtra( "SuccessUrl", endpoint + "/garmin/connected" );
        Log.v( TAG, "opening the Garmin link page" );
        activity.startActivityForResult( intent, CONNECT_REQUEST_CODE );
    }

    /**
     * Asks the app's server to drop the user's paired device and Garmin link. Completes with this
     * tracker, or with null when the server refused.
     */
    public void disconnect( final DeviceConnectionHandler handler ) {
        RestDevice restDevice = ModelManager.getInstance( activity ).getRest().getRestDevice();
        restDevice.delete( "0", new Callback<RestDevice.Wrapper>() {
            @Override
            public void success( RestDevice.Wrapper wrapper, Response response ) {
                Log.v( TAG, "server dropped the Garmin link" );
                handler.onComplete( Garmin.this );
            }

            @Override
            public void failure( RetrofitError error ) {
                Log.e( TAG, "server could not drop the Garmin link", error );
                handler.onComplete( null );
            }
        } );
    }

    /**
     * Adds the server's blocks from startDate to the local ones, then reports no steps of its own
     * with now as the latest timestamp, so the next sync starts from here. A failed read reports
     * nothing.
     */
    @Override
    public void startReadPedometerHistory( Date startDate ) {
        this.delegate.historyStepsProgress( this, 0.0, 0 );

        StepsBlockService stepsBlockService = new StepsBlockService( activity );
        stepsBlockService.setServiceDelegate( new ServiceDelegate() {
            @Override
            public void serviceProgress( AbstractService service, int percent ) {
                if ( delegate != null ) {
                    delegate.historyStepsProgress( Garmin.this, percent / 100.0, 0 );
                }
            }

            @Override
            public void serviceFinished( AbstractService service ) {
                Log.v( TAG, "server steps blocks collected" );
                if ( delegate != null ) {
                    delegate.historyStepsProgress( Garmin.this, 1.0, 0 );
                    delegate.historyStepsExtracted( Garmin.this, new ArrayList<StepTrackerSteps>(), new Date() );
                }
            }

            @Override
            public void serviceFailed( AbstractService service, String message ) {
                Log.e( TAG, "server steps blocks not collected: " + message );
            }
        } );
        stepsBlockService.collectStepsBlocksFromServer( startDate );
    }
}
