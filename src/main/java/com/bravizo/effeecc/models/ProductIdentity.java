package com.bravizo.effeecc.models;

import com.bravizo.effeecc.helper.Helpers;
import com.bravizo.effeecc.helper.IntegerConversion;

public class ProductIdentity {

    //DeviceID
    public byte verMaj;
    public byte verMin;
    public int verBuild = 0;
    public String serial = "";
    //ProductType
    public int type = 0;
    //SystemFlags
    public int sysFlags = 0;


    /**
     * Needs at least 9 bytes when verMaj is below 3 and at least 13 otherwise.
     */
    public ProductIdentity(byte[] data) {
        verMaj = data[0];
        verMin = data[1];
        verBuild = IntegerConversion.convertTwoBytesToIntUnsigned(data[2], data[3]);
        serial = Helpers.byteArrayToHex(new byte[] {data[4], data[5], data[6], data[7]});


        if (verMaj < 3) {
            type = data[8];
            // Byte 9 is optional in the older layout; without it sysFlags stays 0.
            if (data.length > 9)
                sysFlags = data[9];
        } else {
            sysFlags = data[12];
            // the type is the index of the highest bit set in the 32-bit mask starting at byte 8
            for(int i=0; i<8*4; i++) {
                // Later hits overwrite earlier ones, and an all-zero mask leaves type at 0.
                if ((((data[8+((i&0xFF)>>3)]) >> (i%8)) & 0x01) > 0)
                    type = i;
            }
        }
    }

}
