/*
 * Describes one networked product and translates numeric product codes. The static initializer
 * fills two shared maps once at class load: typeMap sends each code to a TYPE_ category, and
 * namesMap sends it to a display name. An instance holds one of two field sets, chosen by its
 * constructor. One set is serial, code, UTC offset, product ID, description and module list. The
 * other is serial, IP, MAC and version, with the UTC offset taken from the local time zone. Fields
 * left out by the chosen constructor keep their defaults.
 */
package com.bravizo.effeecc.models;

import java.io.Serializable;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ProductWeb implements Serializable {


    public final static int TYPE_HAMMAM = 0;
    public final static int TYPE_SAUNA = 1;
    public final static int TYPE_TWIN = 2;

    /**
     * 0xFE is 254, which is never put into typeMap or namesMap, so HashMap.get with it returns
     * null.
     */
    public static final int BOOTLOADER = 0xFE;

    public static final int TOUCHNSTEAM = 0;
    public static final int AQUASTEAM = 1;
    public static final int NUVOLATOUCH = 2;
    public static final int SAUNA = 3;
    public static final int EASYSTEAM = 4;
    public static final int OMNIASTEAMTOUCH = 5;
    public static final int TOPKAPI = 6;
    public static final int LOGICA_TWIN = 7;
    public static final int LOGICA_HAMMAM = 8;
    public static final int LOGICA_SAUNA = 9;
    public static final int NUVOLA_POWERTECH = 10;
    public static final int NUVOLA_START = 11;
    public static final int NUVOLA_TEPIDARIUM = 12;
    public static final int SAUNA_VERT = 13;
    public static final int BIOSAUNA_VERT = 14;
    public static final int BODYLOVE_HAMMAM = 15;
    public static final int BODYLOVE_SAUNA = 16;
    public static final int SAUNA_HORIZ = 17;
    public static final int SPA_HAMMAM = 18;
    public static final int SPA_SAUNA = 19;
    public static final int SPA_BIOSAUNA = 20;
    public static final int SAUNA_ECO = 21;
    public static final int AQUASTEAM_SMART = 22;
    public static final int EASYSTEAM_SMART = 23;
    public static final int NUVOLA_INSIDE = 24;
    public static final int TOUCHNSTEAM_SMART = 25;



    /**
     * Unknown keys return null, and unboxing that result into an int throws NullPointerException.
     * The map is a plain mutable HashMap shared statically; put calls made after class loading
     * change it for every caller.
     */
    public final static Map<Integer, Integer> typeMap = new HashMap<>();

    /**
     * Names are not unique: SAUNA, SAUNA_VERT and SAUNA_HORIZ all map to "Sauna", so a name cannot
     * be turned back into a single code.
     */
    public final static Map<Integer, String> namesMap = new HashMap<>();

    static {
        // Each of the 26 codes, 0 through 25, gets exactly one entry in each map. A new code needs
        // an entry in both maps, or lookups for it return null.
        typeMap.put(TOUCHNSTEAM, TYPE_HAMMAM);
        typeMap.put(AQUASTEAM, TYPE_HAMMAM);
        typeMap.put(NUVOLATOUCH, TYPE_HAMMAM);
        typeMap.put(SAUNA, TYPE_SAUNA);
        typeMap.put(EASYSTEAM, TYPE_HAMMAM);
        typeMap.put(OMNIASTEAMTOUCH, TYPE_HAMMAM);
        typeMap.put(TOPKAPI, TYPE_HAMMAM);
        typeMap.put(LOGICA_TWIN, TYPE_TWIN);
        typeMap.put(LOGICA_HAMMAM, TYPE_HAMMAM);
        typeMap.put(LOGICA_SAUNA, TYPE_SAUNA);
        typeMap.put(NUVOLA_POWERTECH, TYPE_HAMMAM);
        typeMap.put(NUVOLA_START, TYPE_HAMMAM);
        typeMap.put(NUVOLA_TEPIDARIUM, TYPE_HAMMAM);
        typeMap.put(SAUNA_VERT, TYPE_SAUNA);
        typeMap.put(BIOSAUNA_VERT, TYPE_SAUNA);
        typeMap.put(BODYLOVE_HAMMAM, TYPE_HAMMAM);
        typeMap.put(BODYLOVE_SAUNA, TYPE_SAUNA);
        typeMap.put(SAUNA_HORIZ, TYPE_SAUNA);
        typeMap.put(SPA_HAMMAM, TYPE_HAMMAM);
        typeMap.put(SPA_SAUNA, TYPE_SAUNA);
        typeMap.put(SPA_BIOSAUNA, TYPE_SAUNA);
        typeMap.put(SAUNA_ECO, TYPE_SAUNA);
        typeMap.put(AQUASTEAM_SMART, TYPE_HAMMAM);
        typeMap.put(EASYSTEAM_SMART, TYPE_HAMMAM);
        typeMap.put(NUVOLA_INSIDE, TYPE_HAMMAM);
        typeMap.put(TOUCHNSTEAM_SMART, TYPE_HAMMAM);

        namesMap.put(TOUCHNSTEAM, "Touch&Steam");
        namesMap.put(AQUASTEAM, "Aquasteam");
        namesMap.put(NUVOLATOUCH, "NuvolaTouch");
        namesMap.put(SAUNA, "Sauna");
        namesMap.put(EASYSTEAM, "Easysteam");
        namesMap.put(OMNIASTEAMTOUCH, "OmniaSteamTouch");
        namesMap.put(TOPKAPI, "Topcapi");
        namesMap.put(LOGICA_TWIN, "LogicaTwin");
        namesMap.put(LOGICA_HAMMAM, "LogicaHammam");
        namesMap.put(LOGICA_SAUNA, "LogicaSauna");
        namesMap.put(NUVOLA_POWERTECH, "NuvolaSmartPower");
        namesMap.put(NUVOLA_START, "NuvolaStart");
        namesMap.put(NUVOLA_TEPIDARIUM, "NuvolaTepidarium");
        namesMap.put(SAUNA_VERT, "Sauna");
        namesMap.put(BIOSAUNA_VERT, "Biosauna");
        namesMap.put(BODYLOVE_HAMMAM, "BodyloveHammam");
        namesMap.put(BODYLOVE_SAUNA, "BodyloveSauna");
        namesMap.put(SAUNA_HORIZ, "Sauna");
        namesMap.put(SPA_HAMMAM, "SpaHammam");
        namesMap.put(SPA_SAUNA, "SpaSauna");
        namesMap.put(SPA_BIOSAUNA, "SpaBiosauna");
        namesMap.put(SAUNA_ECO, "SaunaEco");
        namesMap.put(AQUASTEAM_SMART, "AquasteamSmart");
        namesMap.put(EASYSTEAM_SMART, "EasysteamSmart");
        namesMap.put(NUVOLA_INSIDE, "NuvolaInside");
        namesMap.put(TOUCHNSTEAM_SMART, "Touch&SteamSmart");
    }

    /**
     * These fields are package-private and are serialized with the object. The four strings start
     * as "", while description and modules start as null and the ints start at 0.
     */
    String serial = "", ipAddr = "", macAddr = "", version = "";
    int code, productID, utc;
    String description;
    int[] modules;

    /**
     * Leaves ipAddr, macAddr and version as "". The modules array reference is stored as passed,
     * so later changes by the caller show through.
     */
    public ProductWeb(String serial, int code, int utc, int productID, String description, int[] modules) {
        this.serial = serial;
        this.code = code;
        this.utc = utc;
        this.modules = modules;
        this.productID = productID;
        this.description = description;
    }

    public ProductWeb(String serial, String ipAddr, String macAddr, String version) {
        this.serial = serial;
        this.ipAddr = ipAddr;
        this.macAddr = macAddr;
        this.version = version;

        GregorianCalendar cal = new GregorianCalendar();
        int offset = cal.getTimeZone().getRawOffset();
        // getRawOffset ignores daylight saving, and converting to hours truncates toward zero. For
        // example, 3,600,000 ms gives 1, 19,800,000 ms (5.5 h) gives 5, and -12,600,000 ms (-3.5
        // h) gives -3.
        this.utc = (int) TimeUnit.HOURS.convert(offset, TimeUnit.MILLISECONDS);
    }

    public String getSerial() { return serial;  }
    public void setSerial(String serial) { this.serial = serial; }
    public int getCode() { return code; }
    public void setCode(int code) { this.code = code; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public int getUtc() { return utc; }
    public void setUtc(int utc) { this.utc = utc; }
    public int getProductID() { return productID; }
    public void setProductID(int productID) { this.productID = productID; }
    /**
     * Returns the stored array itself, not a copy.
     */
    public int[] getModules() {
        return modules;
    }
    public void setModules(int[] modules) {
        this.modules = modules;
    }
    public String getIpAddr() { return ipAddr; }
    public void setIpAddr(String addr) { this.ipAddr = addr; }
    public String getMacAddr() { return macAddr; }
    public void setMacAddr(String macAddr) { this.macAddr = macAddr; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }

}
