/*
 * Holds one controller's state as public fields, grouped into hammam and sauna values plus a
 * degree type and connection stats. Both constructors leave every field at its declared default:
 * flags false, bytes 0, online and updated true. The flags are Boolean wrappers, so a null
 * assigned to one throws NullPointerException when unboxed.
 */
package com.bravizo.effeecc.models;

import java.util.Date;

public class ProductStatus {

    /**
     * Shared by all instances; final fixes only the array reference, so its three entries can
     * still be reassigned.
     */
    public final static byte[] hammamSetpoints = { 84,88,92};
    public Boolean hammamGV2Status = false;
    public Boolean hammamGV2Pause = false;
    public Boolean hammamLightStatus = false;
    public Boolean hammamFanStatus = false;
    public Boolean hammamCromoStatus = false;
    public Boolean hammamMoodStatus = false;
    public byte hammamCurrentTemp = 0;

    public byte hammamVapoSetpoint = 0;
    public byte hammamFanSetpoint = 0;

    public Boolean hammamRemoteOn = false;
    public Boolean hammamDomoticOn = false;
    public Boolean hammamPanelOn = false;
    public byte hammamCromoLoop = 0;

    public byte saunaCurrentTemp = 0;

    public byte saunaSetpoint = 0;

    public byte saunaCromoLoop = 0;
    public Boolean saunaStatus = false;
    public Boolean saunaLightStatus = false;
    public Boolean saunaCromoStatus = false;
    public Boolean saunaBiosauna = false;
    public Boolean saunaMoodStatus = false;
    public Boolean saunaIrStatus = false;
    public Boolean saunaIsReady = false;

    public Boolean saunaPanelOn = false;
    public byte saunaRemoteOn = 0;

    public byte degreeType = 0;

    // Last stats
    public Date lastConnectionTime = new Date();
    public Boolean isOnline = true;
    public Boolean isUpdated = true;

    /**
     * Three entries as well, under the same final-reference rule.
     */
    public final static byte[] warmSetpoints = {46,58,70};

    public ProductStatus() {

    }

    public ProductStatus(byte[] data) {

    }
}
