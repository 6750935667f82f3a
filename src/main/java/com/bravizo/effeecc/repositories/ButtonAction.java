/*
 * Enumerates the commands a control panel can trigger for hammam and sauna features. Declaration
 * order fixes each ordinal() and the values() order, so inserting a constant mid-list shifts every
 * later ordinal.
 */
package com.bravizo.effeecc.repositories;

public enum ButtonAction {
    panelOnOff,
    steamOnOff,
    steamPower,
    warmOnOff,
    warmPower,
    cromoOnOff,
    cromoChange,
    moodOnOff,
    saunaOnOff,
    saunaMoodOnOff,
    saunaCromoOnOff,
    saunaCromoChange,
    saunaIrOnOff,
    biosaunaOnOff,
    timersChange,
    lightOnOff,
    saunaLightOnOff,
    powerMin,
    powerMed,
    powerMax,
    colorRed,
    colorYellow,
    colorGreen,
    colorBlue,
    colorCyan,
    colorSeq1,
    colorSeq2,
    colorSeq3,
    colorSeq4,
    gotoPanelSauna,
    gotoPanelHammam,
    warmPowerMin,
    warmPowerMed,
    warmPowerMax,
    saunaPanelOnOff

}
