/*
 * Converts between 8-bit bytes and 7-bit groups, least significant bit first. Encode spreads input
 * bits into bits 0 to 6 of successive output bytes, and decode gathers the low 7 bits of each
 * input byte back into full bytes. The output holds 1 + floor(8n/7) bytes for encode and 1 +
 * floor(7n/8) for decode, so 0x04 encodes to 04 00, which decodes to 04 00 with a padding byte.
 */
package com.solrodor.devices;

import java.util.ArrayList;

public class SparkProtocol {

    public byte[] encode(byte[] input) {
        int len = input.length;
        ArrayList<Byte> output = new ArrayList<Byte>();
        int index = 0;
        int bit = 0;
        // Starting with one empty byte means the result is never empty, even for empty input.
        output.add((byte)0);
        for (int i = 0; i < len; i++) {
            for (int j = 0; j < 8; j++) {
                byte b = (byte)((input[i] >> j) & 0x01);
                output.set(index, (byte)(output.get(index) | (b << bit++)));
                if (bit == 7) {
                    output.add((byte)0);
                    index++;
                    bit = 0;
                }
            }
        }
        return toArray(output);
    }

    public byte[] decode(byte[] input) {
        int len = input.length;
        ArrayList<Byte> output = new ArrayList<Byte>();
        int index = 0;
        int bit = 0;
        output.add((byte)0);
        for (int i = 0; i < len; i++) {
            for (int j = 0; j < 7; j++) {
                byte b = (byte)((input[i] >> j) & 0x01);
                output.set(index, (byte)(output.get(index) | (b << bit++)));
                if (bit == 8) {
                    output.add((byte)0);
                    index++;
                    bit = 0;
                }
            }
        }
        return toArray(output);
    }

    private byte[] toArray(ArrayList<Byte> bytes) {
        byte[] result = new byte[bytes.size()];

        for (int i=0; i<result.length; i++) {
            result[i] = bytes.get(i);
        }

        return result;
    }
}
