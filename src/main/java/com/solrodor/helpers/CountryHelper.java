/*
 * Maps a country code to the drawable flag_ plus the code in lower case, e.g. "SE" becomes
 * flag_se, giving -1 if none exists.
 */
package com.solrodor.helpers;

import android.content.Context;

import java.util.Locale;

public class CountryHelper extends ImageHelper {


    protected static String TAG = CountryHelper.class.getSimpleName();

    public static int getFlagImageId(Context context, String countryCode) {

        String countryCodeLower = countryCode.toLowerCase(Locale.ENGLISH);
        return getResId("flag_" + countryCodeLower);
    }

}
