package com.solrodor.devices;

import android.content.Context;

/**
 * Holds the Jawbone access token and reads the daily step totals with it, as FitbitManager does
 * for Fitbit, from the maker's stand-in under /jawbone. Answers through FitbitDelegate, whose
 * complete(success, steps) fits both makers.
 */
public class JawboneManager extends FitbitManager {

    private static final String NAME = "Jawbone";

    private static JawboneManager ourInstance = null;

    /**
     * Creates the single instance on the first call; later calls keep it, and with it the token.
     */
    public static synchronized void init( Context context ) {
        if ( ourInstance == null ) {
            ourInstance = new JawboneManager( context.getApplicationContext() );
        }
    }

    public static synchronized JawboneManager getInstance() {
        return ourInstance;
    }

    public static boolean isJawbone( String name ) {
        return NAME.equals( name );
    }

    private JawboneManager( Context context ) {
        super( context, "/jawbone" );
    }
}
