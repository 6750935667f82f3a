/*
 * Frames and unframes messages for a byte-oriented serial protocol and holds its command,
 * parameter and function codes. ProtocolParser is fed received bytes one at a time and keeps its
 * progress in the phase, index, chksum and ccpNext fields between calls, so each incoming stream
 * needs its own instance. A frame is STX, source, destination, attribute, data, ETX and a checksum
 * byte, with ESC placed before data bytes that equal a control byte. A frame with a valid checksum
 * addressed to the configured address or to broadcast is published through lastCcpSrcAddr,
 * lastCcpAttrIn and lastCcpDataIn. ProtocolMsgSend builds the outgoing frame into ccpTxBuf for the
 * caller to send.
 */
package com.bravizo.effeecc;

import com.bravizo.effeecc.helper.DebugLog;

import java.util.Arrays;

public class CcpProtocol
{
    /*----- CONST -----*/
    public static final byte CCP_STX = (byte) 0xF7;
    public static final byte CCP_ESC = (byte) 0xFE;
    public static final byte CCP_ETX = (byte) 0xFB;

    public static final int kAppAddr     = 0x7D;
    public static final int kEccAddr     = 0x00;

    /**
     * ProtocolParser drops a frame whose stored bytes reach CCP_RX_MAX_BUFFER; ProtocolMsgSend
     * refuses a frame that would not fit in CCP_TX_MAX_BUFFER.
     */
    public static final int CCP_TX_MAX_BUFFER   = 512;
    public static final int CCP_RX_MAX_BUFFER   = 512;
    public static final int CCP_MSG_TIMEOUT     = 2000;

    /**
     * Besides its own address, ProtocolParser accepts frames sent to this destination value.
     */
    public static final int CCP_ADDR_BROADCAST  = 0x80;
    public static final int CCP_ADDR_GROUP_MASK = 0x80;

    public static final int CCP_RESULT_OK               = 0x00;
    public static final int CCP_RESULT_ERROR_TIMEOUT    = 0x01;
    public static final int CCP_RESULT_ERROR_GENERIC    = 0xFF;

    public final static int CCP_NO_RESPONSE_MASK = 0x80;

    public static final int CCP_CMD_JOB_START       = 30;
    public static final int CCP_CMD_JOB_PROGRESS    = 38;
    public static final int CCP_CMD_JOB_RESULT      = 39;
    public static final int CCP_CMD_GET_IDENTITY    = 114;
    public static final int CCP_CMD_GET_STATE       = 40;
    public static final int CCP_CMD_SET_STATE       = 116;
    public static final int CCP_CMD_AUTHENTICATE    = 94;
    public static final int CCP_CMD_GET_VERSION     = 56;
    public static final int CCP_CMD_DIMMER_TO       = 58;

    public static final int CCP_CMD_EXEC_RESET_TO_FACTORY   = 85;
    public static final int CCP_CMD_EXEC_DEFROST            = 83;
    public static final int CCP_CMD_GET_ERROR_DETAILS       = 88;
    public static final int CCP_CMD_GET_DIAGNOSTIC_DATA     = 90;
    public static final int CCP_CMD_GET_UCCB_ERROR_DETAILS  = 99;

    public static final int CCP_EV_SETPOINT_UPDATE      = 16;
    public static final int CCP_EV_UPDATE_UCCB_STATUS   = 98;

    public static final int CCP_CMD_SET_PARAM       = 81;
    public static final int CCP_GET_PARAM           = 80;
    public static final int CCP_GET_DATABASE        = 6;

    public static final int CCP_FILE_CHECKSUM       = 44; // 0x2C in exadecimal
    public static final int CCP_EXTENDED_FILE_READ  = 40; // 0x28 in exadecimal
    public static final int CCP_EXTENDED_FILE_WRITE = 43; // 0x2B in exadecimal

    public static final int CCP_PARAM_WIFI_VERSION  = 3;  // 0x03 in exadecimal
    public static final int CCP_PARAM_SYS_FLAGS     = 4;  // 0x04 in exadecimal
    public static final int CCP_PARAM_PROFILES_FLAGS    = 7;    // 0x07 in exadecimal
    public static final int CCP_PARAM_MODULES_BITMAP    = 8;    // 0x08 in exadecimal
    public static final int CCP_PARAM_BLUE_REG          = 15;
    public static final int CCP_PARAM_MAC_ADDR          = 16;   // 0x10 in exadecimal
    public static final int CCP_PARAM_DESC              = 21;   // 0x15 in exadecimal
    public static final int CCP_PARAM_HUM_LIMITS        = 40;   // 0x28 in exadecimal
    public static final int CCP_PARAM_DIG_OUT_CONF      = 46;   // 0x2E in exadecimal
    public static final int CCP_PARAM_WIFI_UPDATE       = 11;
    public static final int CCP_PARAM_AUX               = 76;
    public static final int CCP_PARAM_AUX2              = 73;

    public static final int CCP_JOB_WIFI_SCAN           = 17;
    public static final int CCP_JOB_DEVICE_PAIRING      = 21;

    public static final int TARGET_LIGHTING         = 251;
    public static final int TARGET_MAP              = 252;
    public static final int TARGET_SAUNA            = 253;
    public static final int TARGET_HAMMAM           = 254;
    public static final int CCP_TARGET_ALL          = 255;

    public static final int CCP_PACKET_FOLLOW        = 12;

    public static final int CCP_APP_ACK                 = 239;
    public static final int CCP_APP_NACK                = 255;

    public static final int FUNCTION_PUMP_A             = 243;
    public static final int FUNCTION_PUMP_B             = 242;
    public static final int FUNCTION_OZONE              = 241;
    public static final int FUNCTION_TAPIS              = 240;
    public static final int FUNCTION_IR                 = 234;
    public static final int FUNCTION_MOOD               = 235;
    public static final int FUNCTION_SAUNA              = 254;
    public static final int FUNCTION_HAMMAM             = 255;
    public static final int FUNCTION_HAMMAM_WARM        = 253;
    public static final int FUNCTION_HAMMAM_STANDBY     = 246;
    public static final int FUNCTION_HAMMAM_PAUSE       = 236;
    public static final int FUNCTION_BLOWER             = 244;
    public static final int FUNCTION_LIGHTING           = 245;
    public static final int FUNCTION_LIGHT              = 252;
    public static final int FUNCTION_CROMO              = 251;

    public static final int FUNCTION_MAP_BATHTUB        = 238;
    public static final int FUNCTION_MAP_SHOWER         = 237;
    public static final int FUNCTION_MAP_BODYJET        = 239;
    public static final int FUNCTION_MAP_DANDELION      = 250;
    public static final int FUNCTION_MAP_NEBULIZER      = 248;
    public static final int FUNCTION_MAP_FALL           = 249;

    public static final int CCP_PARAM_TEMP_LIMITS       = 30;   // 0x1E in exadecimal
    public static final int CCP_PARAM_VISUALIZATION     = 45;   // 0x2D in exadecimal
    public static final int CCP_PARAM_PASSWORD          = 20;
    public static final int CCP_GET_AUTHENTICATE        = 95;   // 0x5F in exadecimal

    public static final int CCP_PARAM_CICLO_CONTINUO = 32;  // 0x20 in exadecimal

    public static final int CCP_CMD_RECALL_SCENE        = 59;
    public static final int CCP_CMD_SET_SYS_TIME        = 57;
    public static final int CCP_CMD_IDENTIFY = 52;
    public static final int CCP_CMD_ON = 55;
    public static final int CCP_CMD_OFF = 54;
    public static final int CCP_GET_MAIN_STATUS = 53;

    // Receiver states
    private static final int CCP_RX_IDLE_MODE = 0;
    private static final int CCP_RX_DATA_MODE = 1;
    private static final int CCP_RX_CHKSUM = 2;

    public final static int CCP_JOB_WIFI_CONF       = 16;
    public final static int CCP_JOB_FIRMWARE_UPDATE = 18;
    public final static int CCP_JOB_WIFI_UPDATE     = 20;

    // Relay
    public static final int CCP_FUNCTION_RELAY_0 = 0xF2;
    public static final int CCP_FUNCTION_RELAY_1 = 0xF1;
    public static final int CCP_FUNCTION_RELAY_2 = 0xF0;
    public static final int CCP_FUNCTION_RELAY_3 = 0xEF;

    public static final int CCP_PARAM_AUX3 = 74;
    public static final int CCP_FUNCTION_RELAY_4 = 0xEE;
    public static final int CCP_FUNCTION_RELAY_5 = 0xED;

    public static final int CCP_FUNCTION_AUX_REF_LIGHT = 0xE5;
    public static final int CCP_PARAM_AUX4 = 75;
    public static final int CCP_FUNCTION_AUX_REF_TEMP = 0xE7;
    public static final int CCP_FUNCTION_AUX_TEMP_2 = 0xE8;
    public static final int CCP_FUNCTION_AUX_TEMP_3 = 0xE9;
    public static final int CCP_FUNCTION_AUX_TEMP_4 = 0xEA;

    public static final int CCP_FUNCTION_CONT_CYCLE     = 0xE4;
    public static final int CCP_FUNCTION_COATING_LIGHT  = 0xE6;
    public static final int CCP_FUNCTION_INTERN_FAN2    = 0xEB;
    public static final int CCP_FUNCTION_HUMIDITY2      = 0xEC;
    public static final int CCP_FUNCTION_ALARM          = 0xF3;
    public static final int CCP_FUNCTION_AUX            = 0xF4;
    public static final int CCP_FUNCTION_KVP            = 0xF5;
    public static final int CCP_FUNCTION_PRESET         = 0xF6;
    public static final int CCP_FUNCTION_LED_LOGO       = 0xF7;
    public static final int CCP_FUNCTION_GLASS_TEMP     = 0xF8;
    public static final int CCP_FUNCTION_0_10V          = 0xF9;
    public static final int CCP_FUNCTION_INTERN_FAN     = 0xFA;
    public static final int CCP_FUNCTION_LIGHT          = 0xFB;
    public static final int CCP_FUNCTION_HUMIDITY       = 0xFC;
    public static final int CCP_FUNCTION_TEMP2          = 0xFD;
    public static final int CCP_FUNCTION_TEMP           = 0xFE;
    public static final int CCP_FUNCTION_REFRIGERATOR   = 0xFF;

    /* ----- FIELDS ----- */
    private int phase = 0;
    private int index = 0;
    private int chksum = 0;
    private int addr = 0;
    private int chk = 0;
    private boolean ccpNext = false;

    byte ccpTxBuf[] = new byte[CCP_TX_MAX_BUFFER];
    byte ccpRxBuf[] = new byte[CCP_RX_MAX_BUFFER];
    int ccpRxDataLen = 0;

    /**
     * Destination address that incoming frames are matched against; it starts at 0, the same value
     * as kEccAddr.
     */
    byte address = 0;

    /**
     * Overwritten by each accepted frame; cleared by ProtocolMsgSend.
     */
    byte lastCcpSrcAddr;
    byte lastCcpAttrIn;
    byte lastCcpDataIn[];

    /* ----- METHODS ----- */

    protected int ProtocolParser(byte c)
    {
        // Returns the data length of an accepted frame and 0 in every other case, including a
        // matching frame that carries only the header.
        switch (phase)
        {
            case CCP_RX_IDLE_MODE:
                // Bytes arriving before an STX are ignored.
                if (c == CCP_STX)
                {
                    phase = CCP_RX_DATA_MODE;
                    index = 0;
                    chksum = 0;
                    ccpNext = false;
                }
                break;

            case CCP_RX_DATA_MODE:
                if (ccpNext == false)
                {
                    // An unescaped STX inside a frame starts a new frame and drops the bytes
                    // already collected.
                    if (c == CCP_STX)
                    {
                        index = 0;
                        chksum = 0;
                        ccpNext = false;
                        break;
                    }
                    else if (c == CCP_ESC)
                    {
                        // The ESC byte is neither stored nor summed; the next byte is stored
                        // whatever its value.
                        ccpNext = true;
                        break;
                    }
                    else if (c == CCP_ETX)
                    {
                        // ETX is not stored; the next byte is read as the checksum.
                        phase = CCP_RX_CHKSUM;
                        break;
                    }
                }

                // On overflow the partial frame is discarded and the parser waits for a new STX.
                if (index >= CCP_RX_MAX_BUFFER)
                {
                    DebugLog.d("Effe ECC", "CCP ERROR: too much chars!");
                    phase = CCP_RX_IDLE_MODE;
                    break;
                }

                ccpRxBuf[index++] = c;
                // The sum uses unsigned byte values and is reduced modulo 256 only when compared.
                chksum += (c & 0xFF);
                ccpNext = false;
                break;

            case CCP_RX_CHKSUM:
                // The checksum byte is taken raw with no escape handling, so a checksum equal to a
                // control byte is still read correctly.
                chk = c & 0xFF;
                ccpRxDataLen = index;
                phase = CCP_RX_IDLE_MODE;
                // The state is reset before validation so the next byte starts fresh whatever the
                // result.
                index = 0;

                // Source, destination and attribute need at least three stored bytes.
                if (ccpRxDataLen < 3)
                {
                    DebugLog.d("Effe ECC", "CCP ERROR: frame too short!");
                    break;
                }

                addr = ( ccpRxBuf[1] & 0xFF);

                // Example: F7 00 7D 72 FB EF stores 00, 7D, 72, whose sum 0+125+114 = 239 equals
                // the checksum 0xEF; with address 0x7D the frame is accepted and returns 0 data
                // bytes.
                if ((chksum % 256) == chk)
                {
                    if ((addr == address) || (addr == CCP_ADDR_BROADCAST))
                    {
                        DebugLog.d("Effe ECC", "CCP MSG DETECTED");
                        lastCcpSrcAddr = ccpRxBuf[0];
                        lastCcpAttrIn  = ccpRxBuf[2];
                        // The data is copied out of ccpRxBuf so the next frame cannot overwrite
                        // it.
                        lastCcpDataIn  = Arrays.copyOfRange(ccpRxBuf, 3, ccpRxDataLen);
                        return lastCcpDataIn.length;
                    }
                }
                else
                {
                    DebugLog.d("Effe ECC", "---------------> CHK ERROR!" );
                }
                break;

            default:
                break;
        }

        return 0;
    }

    /**
     * Builds a frame in ccpTxBuf and returns its length in bytes, or -1 when dataLen exceeds
     * CCP_TX_MAX_BUFFER - 7 (505) or the escaped frame would not fit in CCP_TX_MAX_BUFFER.
     * Nothing is transmitted here.
     */
    protected int ProtocolMsgSend (int src, int dest, int attr, byte data[], int dataLen)
    {
        int i, oix, csum;
        byte txByte;

        // Clears the last received attribute, so any value read afterwards comes from a frame
        // parsed after this call.
        lastCcpAttrIn = 0;
        if (dataLen > (CCP_TX_MAX_BUFFER - 7))
            return -1;

        oix = 0;
        csum = 0;

        /* HEADER - Source, Destination and Attr */

        ccpTxBuf[oix++] = CCP_STX;
        ccpTxBuf[oix++] = (byte) src;
        ccpTxBuf[oix++] = (byte) dest;
        ccpTxBuf[oix++] = (byte) attr;

        // Header bytes are summed as passed and written without escaping; only data bytes are
        // escaped.
        csum = src + dest + attr;
        /* DATA, control bytes escaped */
        for (i = 0; i < dataLen; i++)
        {
            txByte = data[i];
            csum += txByte;
            // A data byte of 0xF7 is written as FE F7, taking two slots in the buffer.
            if ((txByte == CCP_STX) || (txByte == CCP_ETX) || (txByte == CCP_ESC))
                ccpTxBuf[oix++] = CCP_ESC;
            ccpTxBuf[oix++] = data[i];
            // ETX and the checksum still need two bytes
            if (oix > CCP_TX_MAX_BUFFER - 2)
                return -1;
        }

        // ETX and the checksum are written without escaping.
        ccpTxBuf[oix++] = CCP_ETX;
        csum %= 256;
        ccpTxBuf[oix++] = (byte) csum;

        // Example: src 0x7D, dest 0x00, attr 114 and no data give checksum 239 and the 6-byte
        // frame F7 7D 00 72 FB EF.
        return oix;
    }

    public byte getAddress() {
        return address;
    }

    /**
     * Changing the address affects which frames ProtocolParser accepts from then on.
     */
    public void setAddress(byte address) {
        this.address = address;
    }
}
