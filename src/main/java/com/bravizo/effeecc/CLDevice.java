/*
 * Holds a device's identity, parsed from a comma-separated text record of IP, MAC and a packed
 * identity string, or built from just a serial and a class-of-device value.
 */
package com.bravizo.effeecc;

public class CLDevice
{
    /* ----- CONST ----- */
    public static final int kVendorEffe = 0x0001;

    /* ----- FIELDS ----- */
    String ip;
    String mac;
    String version;
    String serial;
    String hwVersion;
    int cod;
    int vendor;

    /* ----- METHODS ----- */

    public CLDevice(String msg)
    {
        // A record that does not split into exactly three parts leaves every string empty and both
        // int fields 0.
        String[] cfgStr = msg.split(",");

        // Default values
        this.ip = "";
        this.mac = "";
        this.version = "";
        this.hwVersion = "";
        this.serial = "";

        if (cfgStr.length == 3)
        {
            this.ip = cfgStr[0];        // Client IP address
            this.mac = cfgStr[1];       // Client MAC address

            // A shorter third part keeps only IP and MAC; a non-hex vendor field makes parseInt
            // throw NumberFormatException.
            if (cfgStr[2].length() >= 20)
            {
                this.serial = cfgStr[2].substring(0, 8);                                // Device serial number
                this.version = cfgStr[2].substring(8, 14);                                // Software version
                // The four hex characters form a 16-bit word: the top 6 bits are the vendor, the
                // low 10 bits the class; "0401" gives vendor 1 (kVendorEffe) and cod 1.
                this.vendor = (Integer.parseInt(cfgStr[2].substring(14, 18), 16) & 0xFC00) >> 10;   // Device Vendor
                this.cod = (Integer.parseInt(cfgStr[2].substring(14, 18), 16) & 0x03FF);            // Device class of device
                this.hwVersion = cfgStr[2].substring(18, 20);
            }
        }
    }

    /**
     * Only serial and cod are set; the other strings stay null and vendor stays 0.
     */
    public CLDevice(String serial, int cod)
    {
        this.serial = serial;
        this.cod = cod;
    }

    public String getIp ()
    {
        return this.ip;
    }


    public String getMac ()
    {
        return this.mac;
    }


    public String getVersion ()
    {
        return this.version;
    }


    public String getSerial ()
    {
        return this.serial;
    }


    public int getCod ()
    {
        return this.cod;
    }


    public int getVendor ()
    {
        return this.vendor;
    }
}
