/*
 * Finds a drawable resource id by name through reflection on the generated R.drawable class.
 * Returns -1 if no such field exists or it cannot be read.
 */
package com.solrodor.helpers;

import android.util.Log;

import com.solrodor.walkingchallenge.app.R;

import java.lang.reflect.Field;

public class ImageHelper {

    public static int getResId(String resName) {
        try {
            Field idField = R.drawable.class.getField(resName);
            return idField.getInt(null);
        } catch (Exception e) {
            Log.e(CountryHelper.TAG,
                    "Failure to get drawable id.", e);
            return -1;
        }
    }
}
