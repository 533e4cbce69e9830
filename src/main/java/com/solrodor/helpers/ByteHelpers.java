/*
 * Static byte utilities. They build little-endian unsigned integers from bytes, pack the current
 * local date and time into seven bytes, format bytes as hex or decimal text for logging, and copy
 * between byte arrays and boxed lists. No state is shared: each method uses only its arguments or
 * the current clock.
 */
package com.solrodor.helpers;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ByteHelpers {

    private static final String TAG = ByteHelpers.class.getSimpleName();

    /**
     * Widens a byte to the range 0..255, so byte -1 (0xFF) gives 255, not -1.
     */
    public static int makeInt(byte b0)
    {
        // if b0 is negative then bit 7 is the sign
        return b0 & 0xff;
        // do the 0xFF mask to eliminate sign extensions
    }

    /**
     * Little-endian: b0 is the low byte, so bytes 0x34, 0x12 give 0x1234 = 4660.
     */
    public static int makeInt(byte b0, byte b1)
    {
        return  makeInt(b0)  +
                (makeInt(b1) << 8);
    }

    /**
     * Little-endian over four bytes. A b3 of 0x80 or more sets bit 31, so the int result is
     * negative.
     */
    public static int makeInt(byte b0, byte b1, byte b2, byte b3)
    {
        return  makeInt(b0) +
                (makeInt(b1) << 8) +
                (makeInt(b2) << 16) +
                (makeInt(b3) << 24);
    }

    public static byte[] encodeDateTimeNow()
    {
        Calendar rightNow = Calendar.getInstance();
        Log.v(TAG, "Encoding time "+rightNow);
        int year = rightNow.get(Calendar.YEAR);

        // Layout: year low byte, year high byte, month 1..12 (Calendar counts months from 0, hence
        // the +1), day, hour 0..23, minute, second. Year 1234 = 0x04D2 gives 0xD2, 0x04.
        return new byte[]
                {
                        (byte)(year & 0xff),
                        (byte)((year >> 8) & 0xff),
                        (byte)(rightNow.get(Calendar.MONTH) + 1),
                        (byte)rightNow.get(Calendar.DAY_OF_MONTH),
                        (byte)rightNow.get(Calendar.HOUR_OF_DAY),
                        (byte)rightNow.get(Calendar.MINUTE),
                        (byte)rightNow.get(Calendar.SECOND)
                };
    }

    public static String stringBytes(byte[] bytes)
    {
        StringBuilder builder = new StringBuilder();
        for(byte b : bytes)
        {
            // %02X treats a negative byte as unsigned, so byte -1 prints as (0xFF).
            builder.append("(0x").append(String.format("%02X", b)).append(")");
        }
        return builder.toString();
    }

    public static String stringBytesDecimal(byte[] bytes)
    {
        StringBuilder builder = new StringBuilder();
        for(byte b : bytes)
        {
            // %d keeps the sign, so 0xFF prints as -1. Each value gets a leading space.
            builder.append(String.format(" %d", b));
        }
        return builder.toString();
    }

    public static String stringByte(byte b)
    {
        return "0x" + String.format("%02X", b);
    }

    public static List<Byte> asList(byte[] bytes)
    {
        ArrayList<Byte> list = new ArrayList<>();
        for(byte b : bytes)
        {
            list.add(b);
        }
        return list;
    }

    public static byte[] rangeFromList(List<Byte> list, int start, int end)
    {
        // end is inclusive: start 2 and end 4 copy three elements, and end = start - 1 gives an
        // empty array. A smaller end makes a negative size and throws, and out-of-range indexes
        // throw from list.get.
        byte[] range = new byte[end-start+1];
        int offset = 0;
        while(start <= end)
        {
            range[offset] = list.get(start);

            start++;
            offset++;
        }
        return range;
    }
}
