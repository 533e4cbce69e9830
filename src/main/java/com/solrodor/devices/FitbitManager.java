package com.solrodor.devices;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solrodor.model.User;
import com.solrodor.services.sparkband.StepTrackerSteps;
import com.solrodor.services.user.UserService;
import com.solrodor.walkingchallenge.app.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Holds the Fitbit access token and reads the daily step totals with it. The sign-in is the
 * maker's plain stand-in on the app's server, which grants a token for the user's email at once.
 * Requests run off the main thread; delegates are called on the main thread.
 */
public class FitbitManager {

    private static final String TAG = FitbitManager.class.getSimpleName();

    private static final String NAME = "Fitbit";


    private static final int TIMEOUT_MS = 15000;

    private static FitbitManager ourInstance = null;

    private final Context context;
    /**
     * Where the maker's stand-in answers on the app's server: /fitbit, or /jawbone for JawboneManager.
     */
    private final String path;
    private final Handler mainHandler = new Handler( Looper.getMainLooper() );
    /**
     * Kept in memory for the life of the process; a new sign-in replaces it.
     */
    private String credential = null;

    /**
     * Creates the single instance on the first call; later calls keep it, and with it the token.
     */
    public static synchronized void init( Context context ) {
        if ( ourInstance == null ) {
            ourInstance = new FitbitManager( context.getApplicationContext(), "/fitbit" );
        }
    }

    public static synchronized FitbitManager getInstance() {
        return ourInstance;
    }

    public static boolean isFitbit( String name ) {
        return NAME.equals( name );
    }

    protected FitbitManager( Context context, String path ) {
        this.context = context;
        this.path = path;
    }

    /**
     * Signs the current user in and keeps the token. Any old token is dropped first, so a failed
     * sign-in leaves none.
     */
    public void authenticate( final FitbitDelegate delegate ) {
        credential = null;
        User user = new UserService( context ).getCurrentUser();
        if ( user == null || user.getEmail() == null ) {
            Log.e( TAG, "no current user to sign in with" );
            answer( delegate, false, null );
            return;
        }
        final String account = user.getEmail();
        final String endpoint = context.getString( R.string.rest_endpoint );

        AsyncTask.THREAD_POOL_EXECUTOR.execute( new Runnable() {
            @Override
            public void run() {
                String token = null;
                try {
                    String body = performRequest( "POST", endpoint + path + "/oauth/token?account="
                            + URLEncoder.encode( account, "UTF-8" ), null );
                    token = new JSONObject( body ).getString( "access_token" );
                } catch ( IOException e ) {
                    Log.e( TAG, "sign-in failed", e );
                } catch ( JSONException e ) {
                    Log.e( TAG, "sign-in answer not understood", e );
                }

                final String result = token;
                mainHandler.post( new Runnable() {
                    @Override
                    public void run() {
                        credential = result;
                        Log.v( TAG, "sign-in " + ( result != null ? "succeeded" : "failed" ) );
                        if ( delegate != null ) {
                            delegate.complete( result != null, null );
                        }
                    }
                } );
            }
        } );
    }

    /**
     * The access token, or null when there is none.
     */
    public String getCredential() {
        return credential;
    }

    public void forget() {
        credential = null;
    }

    /**
     * Answers one entry per day from the day of from: date is the start of that day, count the
     * day's total so far, duration 0.
     */
    public void collectSteps( Date from, final FitbitDelegate delegate ) {
        final String token = credential;
        if ( token == null ) {
            Log.e( TAG, "no access token, steps not collected" );
            answer( delegate, false, null );
            return;
        }
        final String url = context.getString( R.string.rest_endpoint ) + path + "/steps?from="
                + dayFormat().format( from );

        AsyncTask.THREAD_POOL_EXECUTOR.execute( new Runnable() {
            @Override
            public void run() {
                List<StepTrackerSteps> steps = null;
                try {
                    JSONArray days = new JSONObject( performRequest( "GET", url, token ) ).getJSONArray( "days" );
                    SimpleDateFormat format = dayFormat();
                    steps = new ArrayList<StepTrackerSteps>();
                    for ( int i = 0; i < days.length(); i++ ) {
                        JSONObject day = days.getJSONObject( i );
                        StepTrackerSteps s = new StepTrackerSteps();
                        s.date = format.parse( day.getString( "date" ) );
                        s.count = day.getInt( "steps" );
                        s.duration = 0;
                        steps.add( s );
                    }
                } catch ( IOException e ) {
                    Log.e( TAG, "steps could not be read", e );
                    steps = null;
                } catch ( JSONException e ) {
                    Log.e( TAG, "steps answer not understood", e );
                    steps = null;
                } catch ( ParseException e ) {
                    Log.e( TAG, "steps answer holds a bad date", e );
                    steps = null;
                }

                answer( delegate, steps != null, steps );
            }
        } );
    }

    private void answer( final FitbitDelegate delegate, final boolean success, final List<StepTrackerSteps> steps ) {
        mainHandler.post( new Runnable() {
            @Override
            public void run() {
                if ( delegate != null ) {
                    delegate.complete( success, steps );
                }
            }
        } );
    }

    /**
     * Days are exchanged as yyyy-MM-dd in the phone's time zone. A new format each time, because
     * SimpleDateFormat is not thread safe.
     */
    private static SimpleDateFormat dayFormat() {
        return new SimpleDateFormat( "yyyy-MM-dd", Locale.US );
    }

    /**
     * Returns the body of a 2xx answer; any other status throws.
     */
    private static String performRequest( String method, String address, String token ) throws IOException {
        Log.v( TAG, method + " " + address );
        HttpURLConnection connection = ( HttpURLConnection ) new URL( address ).openConnection();
        try {
            connection.setRequestMethod( method );
            connection.setConnectTimeout( TIMEOUT_MS );
            connection.setReadTimeout( TIMEOUT_MS );
            connection.setRequestProperty( "Accept", "application/json" );
            if ( token != null ) {
                connection.setRequestProperty( "Authorization", "Bearer " + token );
            }
            if ( "POST".equals( method ) ) {
                connection.setDoOutput( true );
                connection.setFixedLengthStreamingMode( 0 );
                connection.getOutputStream().close();
            }

            int status = connection.getResponseCode();
            if ( status < 200 || status >= 300 ) {
                throw new IOException( method + " " + address + " answered " + status );
            }

            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader( new InputStreamReader( connection.getInputStream(), "UTF-8" ) );
            try {
                String line;
                while ( ( line = reader.readLine() ) != null ) {
                    body.append( line );
                }
            } finally {
                reader.close();
            }
            return body.toString();
        } finally {
            connection.disconnect();
        }
    }
}
