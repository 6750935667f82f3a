package com.bravizo.effeecc.helper;

public class IntegerConversion {

    /**
     * The first byte is the high byte: (0x01, 0x02) gives 258.
     */
    public static int convertTwoBytesToIntUnsigned(byte hi, byte lo) {
        return ((hi & 0xFF) << 8) | (lo & 0xFF);
    }
}
