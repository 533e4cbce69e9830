package com.solrodor.devices;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.util.Log;

import com.solrodor.services.sparkband.StepTrackerSteps;
import com.solrodor.walkingchallenge.app.StepCounterService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The phone's own step counter sensor, read through StepCounterService. Connecting starts and
 * binds the service; the history is the periods the service has closed since the last read.
 */
public class PhoneStepTracker implements ConnectedDevice, StepTracker {

    private static final String TAG = PhoneStepTracker.class.getSimpleName();

    private static final String NAME = "Phone";

    private static PhoneStepTracker ourInstance = null;

    private final Context context;
    private StepTrackerDelegate delegate;
    private StepCounterService service = null;
    private boolean bound = false;
    /**
     * Kept until the service is bound, so a disconnect and reconnect in between still reach it.
     */
    private DeviceConnectionHandler pendingHandler = null;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected( ComponentName name, IBinder binder ) {
            if ( !( binder instanceof StepCounterService.StepBinder ) ) {
                Log.e( TAG, "unexpected binder for the step counter service: " + binder );
                return;
            }
            Log.v( TAG, "step counter service bound" );
            service = ( ( StepCounterService.StepBinder ) binder ).getService();
            DeviceConnectionHandler handler = pendingHandler;
            pendingHandler = null;
            if ( handler != null ) {
                handler.onComplete( PhoneStepTracker.this );
            }
        }

        @Override
        public void onServiceDisconnected( ComponentName name ) {
            Log.v( TAG, "step counter service disconnected" );
            service = null;
        }
    };

    /**
     * Creates the single instance on the first call; later calls keep it, and with it any bound
     * service.
     */
    public static synchronized void init( Context context ) {
        if ( ourInstance == null ) {
            ourInstance = new PhoneStepTracker( context.getApplicationContext() );
        }
    }

    public static synchronized PhoneStepTracker getInstance() {
        return ourInstance;
    }

    /**
     * True when the phone has a step counter sensor.
     */
    public static boolean isAvailable( Context context ) {
        SensorManager sensorManager = ( SensorManager ) context.getSystemService( Context.SENSOR_SERVICE );
        return sensorManager != null && sensorManager.getDefaultSensor( Sensor.TYPE_STEP_COUNTER ) != null;
    }

    public static boolean isPhoneStepTracker( String name ) {
        return NAME.equals( name );
    }

    private PhoneStepTracker( Context context ) {
        this.context = context;
    }

    @Override
    public int getProximity() {
        return 0;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getAddress() {
        return null;
    }

    @Override
    public Date getTimeLastSeen() {
        return null;
    }

    @Override
    public void connect() {
        bind();
    }

    /**
     * Completes at once when the service is already bound, otherwise once it is.
     */
    @Override
    public void connect( DeviceConnectionHandler handler ) {
        if ( service != null ) {
            handler.onComplete( this );
            return;
        }
        pendingHandler = handler;
        bind();
    }

    /**
     * The service is started as well as bound, so it keeps counting while no screen is bound to
     * it.
     */
    private void bind() {
        Intent intent = new Intent( context, StepCounterService.class );
        context.startService( intent );
        if ( !bound ) {
            bound = context.bindService( intent, connection, Context.BIND_AUTO_CREATE );
            if ( !bound ) {
                Log.e( TAG, "step counter service could not be bound" );
            }
        }
    }

    /**
     * Only unbinds: the started service goes on counting, and its closed periods wait for the
     * next read.
     */
    @Override
    public void disconnect() {
        if ( bound ) {
            context.unbindService( connection );
            bound = false;
        }
        service = null;
    }

    @Override
    public void reconnect() {
        this.connect();
    }

    @Override
    public boolean isConnected() {
        return service != null;
    }

    @Override
    public boolean connectRequiresApproval() {
        return false;
    }

    @Override
    public void synchronizeTime() {
        // nothing to do here
    }

    @Override
    public void reset() {
        // nothing to do here
    }

    @Override
    public void buzzer( boolean enableBuzzer ) {
        // nothing to do here
    }

    @Override
    public boolean providesIntradaySteps() {
        return true;
    }

    @Override
    public void stopReadPedometer() {
        // nothing to do here
    }

    /**
     * Hands over the periods closed since the last read. startDate is not needed, because the
     * service gives out each period once.
     */
    @Override
    public void startReadPedometerHistory( Date startDate ) {
        this.delegate.historyStepsProgress( this, 0.0, 0 );

        List<StepTrackerSteps> steps;
        if ( service != null ) {
            steps = service.extractLatestSteps();
        } else {
            Log.w( TAG, "step counter service not bound, no steps to read" );
            steps = new ArrayList<StepTrackerSteps>();
        }

        int total = 0;
        for ( StepTrackerSteps s : steps ) {
            total += s.count;
        }
        Log.v( TAG, "extracted " + steps.size() + " periods, " + total + " steps" );
        this.delegate.historyStepsProgress( this, 1.0, total );
        this.delegate.historyStepsExtracted( this, steps, null );
    }

    @Override
    public void setDelegate( StepTrackerDelegate delegate ) {
        this.delegate = delegate;
    }
}
