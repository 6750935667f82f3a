/*
 * Controls one product over a TCP link through ProductCommController, sending CCP commands to the
 * kEccAddr address and decoding its replies. Each request method runs a background AsyncTask that
 * waits for a connected client, clears lastCcpAttrIn, sends one command and polls for a reply with
 * the same event code, resending after 500 ms up to three sends in all. onIncomingMessage is the
 * other half: it records the event code and payload of every incoming message for those loops, and
 * decodes state replies into a ProductStatus published through getUpdate. Starting any request
 * cancels the one held in asyncTask, and startSession must come before any request.
 */
package com.bravizo.effeecc.repositories;

import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.bravizo.effeecc.CcpProtocol;
import com.bravizo.effeecc.ProductCommController;
import com.bravizo.effeecc.helper.DebugLog;
import com.bravizo.effeecc.helper.Helpers;
import com.bravizo.effeecc.models.ProductIdentity;
import com.bravizo.effeecc.models.ProductStatus;
import com.bravizo.effeecc.models.ProductWeb;

import java.util.Calendar;
import java.util.List;

/**
 * Serves both as the repository the UI calls and as the listener the controller calls back, so
 * requests and replies meet only through lastCcpAttrIn and lastCcpDataIn.
 */
public class LocalProductsRepo implements ProductFeedRepo, ProductCommController.OnTcpInteractionListener {

    /**
     * Set by startSession; its IP address is handed to the controller, and onIncomingMessage reads
     * its code when decoding a state reply.
     */
    ProductWeb product;
    /**
     * Holds the latest decoded status; only a state reply with a payload long enough changes it.
     */
    private final MutableLiveData<ProductStatus> updated = new MutableLiveData<>();
    @Override
    public LiveData<ProductStatus> getUpdate() {
        return updated;
    }

    /**
     * LiveData.setValue must be called on the main thread, so onIncomingMessage, its only caller,
     * has to run there.
     */
    private void update(ProductStatus status) {
        updated.setValue(status);
    }

    @Override
    public void getAll(ResultHandler<List<ProductWeb>> handler) {

    }

    /**
     * Null until startSession; every request task reads it on its worker thread, so startSession
     * must be called before any request.
     */
    ProductCommController commController;

    @Override
    public void startSession(ProductWeb product) {
        this.product = product;
        // A new controller is made for each session, bound to this product's address, with this
        // object as its listener.
        commController = new ProductCommController(this, this.product.getIpAddr());
        // The first state request starts at once; its task waits in state 0 until the client
        // reports a connection.
        getStatus();
    }

    @Override
    public void stopSession() {

        // Cancelling ends the task's loop at its next check, so a pending handler is not called.
        if (asyncTask != null) asyncTask.cancel(true);

        if (commController != null) commController.stopClient();

    }

    /**
     * The single request in progress; each request method cancels the previous task before storing
     * a new one, so an older request stopped this way skips its handler unless it had already
     * reached state 100 or 101.
     */
    private AsyncTask<Void, Void, Void> asyncTask;
    /**
     * Event code of the last incoming message, masked to 7 bits. A request sets it to 0 just
     * before sending, so a reply that came before that send cannot complete the new request, and
     * a quick reply to it is not wiped out.
     */
    volatile int lastCcpAttrIn = 0;

    @Override
    public void getStatus() {

        // Replaces any running request, including a command still waiting for its reply.
        if (asyncTask != null) asyncTask.cancel(true);

        asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                // 0: send request, 1: wait for reply, 100: success, 101: failure
                int _state = 0;
                // Deadline for the current reply, set 500 ms after each send.
                long _then = 0;
                // Decremented on each timeout before it is tested: timeouts leave 2, 1, then 0, so
                // the command is sent three times and fails about 1.5 s after the first send.
                int _retries = 3;

                // cancel(true) inside the switch is how the loop ends on success or failure; a
                // cancel from outside ends it the same way.
                while (!isCancelled()) {

                    switch (_state) {
                        case 0:
                            // With no connected client the loop goes round again at once, with no
                            // timeout in this state, until the link is up or the task is
                            // cancelled.
                            if (commController.mTcpClient == null || !commController.mTcpClient.getConnected()) {
                                continue;
                            }
                            commController.mTcpClient.setAddress((byte) CcpProtocol.kAppAddr);
                            lastCcpAttrIn = 0;
                            commController.sendMessage(CcpProtocol.CCP_CMD_GET_STATE, CcpProtocol.kEccAddr,
                                    new byte[0]);
                            _then = System.currentTimeMillis() + 500;
                            ++_state;
                            break;
                        case 1:
                            // On timeout, stepping back to state 0 resends the same command with a
                            // fresh deadline.
                            if (System.currentTimeMillis() > _then) {
                                if (--_retries > 0) {
                                    --_state;
                                    continue;
                                }
                                _state = 101;
                                continue;
                            }
                            // Only the masked event code written by onIncomingMessage is compared;
                            // the payload is not checked here.
                            if (lastCcpAttrIn == CcpProtocol.CCP_CMD_GET_STATE) _state = 100;
                            break;
                        // getStatus passes no result on; the decoded status reaches observers
                        // through getUpdate, set from onIncomingMessage.
                        case 100:
                            cancel(true);
                            break;
                        case 101:
                            cancel(true);
                            break;
                    }
                }


                return null;
            }
        };
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Sends CCP_CMD_ON or CCP_CMD_OFF for the function chosen by act; handler gets true on a reply
     * or an Exception after three unanswered sends, in both cases on the task's worker thread.
     */
    @Override
    public void setOnOff(final ButtonAction act, final Boolean onOff, final ResultHandler<Boolean> handler) {

        if (asyncTask != null) asyncTask.cancel(true);

        asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                // Both payload bytes come from the same mapping, e.g. steamOnOff gives
                // {TARGET_HAMMAM, FUNCTION_HAMMAM}.
                byte target = getTargetFunc(act, true);
                byte func = getTargetFunc(act, false);

                int _state = 0;
                long _then = 0;
                int _retries = 3;

                while (!isCancelled()) {

                    switch (_state) {
                        case 0:
                            if (commController.mTcpClient == null || !commController.mTcpClient.getConnected()) {
                                continue;
                            }
                            commController.mTcpClient.setAddress((byte) CcpProtocol.kAppAddr);
                            lastCcpAttrIn = 0;
                            // onOff is unboxed here, so it must not be null.
                            commController.sendMessage(
                                    onOff ?
                                            CcpProtocol.CCP_CMD_ON :
                                            CcpProtocol.CCP_CMD_OFF,
                                    CcpProtocol.kEccAddr, new byte[]{target, func});
                            _then = System.currentTimeMillis() + 500;
                            ++_state;
                            break;
                        case 1:
                            if (System.currentTimeMillis() > _then) {
                                if (--_retries > 0) {
                                    --_state;
                                    continue;
                                }
                                _state = 101;
                                continue;
                            }
                            // Either code completes the request, whichever of the two was sent.
                            if (lastCcpAttrIn == CcpProtocol.CCP_CMD_ON || lastCcpAttrIn == CcpProtocol.CCP_CMD_OFF) _state = 100;
                            break;
                        case 100:
                            handler.onSuccess(true);
                            cancel(true);
                            break;
                        case 101:
                            handler.onFailure(new Exception());
                            cancel(true);
                            break;
                    }
                }


                return null;
            }
        };
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * act only picks the target: saunaCromoChange gives the sauna and any other value the hammam.
     */
    @Override
    public void setScene(final ButtonAction act, final int scene, final ResultHandler<Boolean> handler) {

        if (asyncTask != null) asyncTask.cancel(true);

        asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                int _target = act == ButtonAction.saunaCromoChange ? CcpProtocol.TARGET_SAUNA : CcpProtocol.TARGET_HAMMAM;

                int _state = 0;
                long _then = 0;
                int _retries = 3;

                while (!isCancelled()) {

                    switch (_state) {
                        case 0:
                            if (commController.mTcpClient == null || !commController.mTcpClient.getConnected()) {
                                continue;
                            }
                            commController.mTcpClient.setAddress((byte) CcpProtocol.kAppAddr);
                            lastCcpAttrIn = 0;
                            // The scene is cast to a byte, keeping its low 8 bits, so scene 3 with
                            // saunaCromoChange sends {TARGET_SAUNA, 3}.
                            commController.sendMessage(CcpProtocol.CCP_CMD_RECALL_SCENE, CcpProtocol.kEccAddr,
                                    new byte[]{(byte)_target, (byte)scene});
                            _then = System.currentTimeMillis() + 500;
                            ++_state;
                            break;
                        case 1:
                            if (System.currentTimeMillis() > _then) {
                                if (--_retries > 0) {
                                    --_state;
                                    continue;
                                }
                                _state = 101;
                                continue;
                            }
                            if (lastCcpAttrIn == CcpProtocol.CCP_CMD_RECALL_SCENE) _state = 100;
                            break;
                        case 100:
                            handler.onSuccess(true);
                            cancel(true);
                            break;
                        case 101:
                            handler.onFailure(new Exception());
                            cancel(true);
                            break;
                    }
                }


                return null;
            }
        };
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Sends a function and setpoint to the hammam target; power values read hammamSetpoints and
     * warmPower values read warmSetpoints, with indices 0, 1, 2 for min, med, max.
     */
    @Override
    public void setSetpoint(final ButtonAction act, final ResultHandler<Boolean> handler) {

        if (asyncTask != null) asyncTask.cancel(true);

        asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                // Setpoint 0 stays only when act is none of the six power values, and that default
                // branch also selects FUNCTION_HAMMAM.
                byte _setpoint = 0;
                // Kept as is for the warmPower cases, which set only the setpoint.
                int _func = CcpProtocol.FUNCTION_HAMMAM_WARM;

                switch(act) {
                    case powerMin:
                        _setpoint = ProductStatus.hammamSetpoints[0];
                        _func = CcpProtocol.FUNCTION_HAMMAM;
                        break;
                    case powerMed:
                        _setpoint = ProductStatus.hammamSetpoints[1];
                        _func = CcpProtocol.FUNCTION_HAMMAM;
                        break;
                    case powerMax:
                        _setpoint = ProductStatus.hammamSetpoints[2];
                        _func = CcpProtocol.FUNCTION_HAMMAM;
                        break;
                    case warmPowerMin:
                        _setpoint = ProductStatus.warmSetpoints[0];
                        break;
                    case warmPowerMed:
                        _setpoint = ProductStatus.warmSetpoints[1];
                        break;
                    case warmPowerMax:
                        _setpoint = ProductStatus.warmSetpoints[2];
                        break;
                    default:
                        _func = CcpProtocol.FUNCTION_HAMMAM;
                        break;
                }

                int _state = 0;
                long _then = 0;
                int _retries = 3;

                while (!isCancelled()) {

                    switch (_state) {
                        case 0:
                            if (commController.mTcpClient == null || !commController.mTcpClient.getConnected()) {
                                continue;
                            }
                            commController.mTcpClient.setAddress((byte) CcpProtocol.kAppAddr);
                            lastCcpAttrIn = 0;
                            // Three payload bytes, target then function then setpoint; e.g.
                            // warmPowerMed sends {TARGET_HAMMAM, FUNCTION_HAMMAM_WARM,
                            // warmSetpoints[1]}.
                            commController.sendMessage(CcpProtocol.CCP_EV_SETPOINT_UPDATE, CcpProtocol.kEccAddr,
                                    new byte[]{(byte) CcpProtocol.TARGET_HAMMAM, (byte)_func, _setpoint});
                            _then = System.currentTimeMillis() + 500;
                            ++_state;
                            break;
                        case 1:
                            if (System.currentTimeMillis() > _then) {
                                if (--_retries > 0) {
                                    --_state;
                                    continue;
                                }
                                _state = 101;
                                continue;
                            }
                            if (lastCcpAttrIn == CcpProtocol.CCP_EV_SETPOINT_UPDATE) _state = 100;
                            break;
                        case 100:
                            handler.onSuccess(true);
                            cancel(true);
                            break;
                        case 101:
                            handler.onFailure(new Exception());
                            cancel(true);
                            break;
                    }
                }


                return null;
            }
        };
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Sends the phone's local clock, in the default time zone, as six bytes and reports the reply
     * the same way as setOnOff.
     */
    public void setTime(final ResultHandler<Boolean> handler) {

        if (asyncTask != null) asyncTask.cancel(true);

        asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                int _state = 0;
                long _then = 0;
                int _retries = 3;

                while (!isCancelled()) {

                    switch (_state) {
                        case 0:
                            if (commController.mTcpClient == null || !commController.mTcpClient.getConnected()) {
                                continue;
                            }
                            commController.mTcpClient.setAddress((byte) CcpProtocol.kAppAddr);
                            // Built inside state 0, so each resend carries the clock as read at
                            // that send.
                            Calendar calendar = Calendar.getInstance();
                            lastCcpAttrIn = 0;
                            commController.sendMessage(CcpProtocol.CCP_CMD_SET_SYS_TIME, CcpProtocol.kEccAddr,
                                    new byte[]{(byte)(calendar.get(Calendar.YEAR) - 2000),
                                            (byte) (calendar.get(Calendar.MONTH) + 1),
                                            (byte) (calendar.get(Calendar.DAY_OF_MONTH)),
                                            (byte) (calendar.get(Calendar.HOUR_OF_DAY)),
                                            (byte) (calendar.get(Calendar.MINUTE)),
                                            (byte) (calendar.get(Calendar.SECOND))
                                    });
                            _then = System.currentTimeMillis() + 500;
                            ++_state;
                            break;
                        case 1:
                            if (System.currentTimeMillis() > _then) {
                                if (--_retries > 0) {
                                    --_state;
                                    continue;
                                }
                                _state = 101;
                                continue;
                            }
                            if (lastCcpAttrIn == CcpProtocol.CCP_CMD_SET_SYS_TIME) _state = 100;
                            break;
                        case 100:
                            handler.onSuccess(true);
                            cancel(true);
                            break;
                        case 101:
                            handler.onFailure(new Exception());
                            cancel(true);
                            break;
                    }
                }


                return null;
            }
        };
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Requests the identity and builds a ProductIdentity from the payload stored with the reply
     * that ended the wait.
     */
    public void getIdentity(final ResultHandler<ProductIdentity> handler) {

        if (asyncTask != null) asyncTask.cancel(true);

        asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                int _state = 0;
                long _then = 0;
                int _retries = 3;

                while (!isCancelled()) {

                    switch (_state) {
                        case 0:
                            if (commController.mTcpClient == null || !commController.mTcpClient.getConnected()) {
                                continue;
                            }
                            commController.mTcpClient.setAddress((byte) CcpProtocol.kAppAddr);
                            lastCcpAttrIn = 0;
                            commController.sendMessage(CcpProtocol.CCP_CMD_GET_IDENTITY, CcpProtocol.kEccAddr,
                                    new byte[]{});
                            _then = System.currentTimeMillis() + 500;
                            ++_state;
                            break;
                        case 1:
                            if (System.currentTimeMillis() > _then) {
                                if (--_retries > 0) {
                                    --_state;
                                    continue;
                                }
                                _state = 101;
                                continue;
                            }
                            if (lastCcpAttrIn == CcpProtocol.CCP_CMD_GET_IDENTITY) _state = 100;
                            break;
                        case 100:
                            handler.onSuccess(new ProductIdentity(lastCcpDataIn));
                            cancel(true);
                            break;
                        case 101:
                            handler.onFailure(new Exception());
                            cancel(true);
                            break;
                    }
                }


                return null;
            }
        };
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    // Returns the first (target == true) or second (target == false) byte of the on/off payload
    byte getTargetFunc(ButtonAction act, Boolean target) {

        int _target;
        int _func;

        // Sauna actions map to TARGET_SAUNA and hammam ones to TARGET_HAMMAM; biosaunaOnOff shares
        // the sauna mapping, saunaPanelOnOff uses FUNCTION_HAMMAM_STANDBY on the sauna target, and
        // any unlisted action gets TARGET_HAMMAM with FUNCTION_HAMMAM_STANDBY.
        switch(act) {
            case saunaOnOff:
            case biosaunaOnOff:
                _target = CcpProtocol.TARGET_SAUNA;
                _func = CcpProtocol.FUNCTION_SAUNA;
                break;
            case saunaMoodOnOff:
                _target = CcpProtocol.TARGET_SAUNA;
                _func = CcpProtocol.FUNCTION_MOOD;
                break;
            case saunaCromoOnOff:
                _target = CcpProtocol.TARGET_SAUNA;
                _func = CcpProtocol.FUNCTION_CROMO;
                break;
            case saunaIrOnOff:
                _target = CcpProtocol.TARGET_SAUNA;
                _func = CcpProtocol.FUNCTION_IR;
                break;
            case saunaPanelOnOff:
                _target = CcpProtocol.TARGET_SAUNA;
                _func = CcpProtocol.FUNCTION_HAMMAM_STANDBY;
                break;
            case warmOnOff:
                _target = CcpProtocol.TARGET_HAMMAM;
                _func = CcpProtocol.FUNCTION_HAMMAM_WARM;
                break;
            case steamOnOff:
                _target = CcpProtocol.TARGET_HAMMAM;
                _func = CcpProtocol.FUNCTION_HAMMAM;
                break;
            case moodOnOff:
                _target = CcpProtocol.TARGET_HAMMAM;
                _func = CcpProtocol.FUNCTION_MOOD;
                break;
            case cromoOnOff:
                _target = CcpProtocol.TARGET_HAMMAM;
                _func = CcpProtocol.FUNCTION_CROMO;
                break;
            case lightOnOff:
                _target = CcpProtocol.TARGET_HAMMAM;
                _func = CcpProtocol.FUNCTION_LIGHT;
                break;
            case saunaLightOnOff:
                _target = CcpProtocol.TARGET_SAUNA;
                _func = CcpProtocol.FUNCTION_LIGHT;
                break;
            default:
                _target = CcpProtocol.TARGET_HAMMAM;
                _func = CcpProtocol.FUNCTION_HAMMAM_STANDBY;
        }

        // target is unboxed, so it must not be null; each int constant is cast to its low 8 bits.
        return target ? (byte) _target : (byte) _func;

    }

    boolean initWaiting;

    /**
     * Called by the controller for each message; every message, not only replies to this object's
     * requests, updates the two fields the request loops poll.
     */
    @Override
    public void onIncomingMessage(ProductCommController controller, int address, int event, byte[] data) {

        // The mask drops bit 7, so events n and 0x80 + n are handled alike; the same masked value
        // is stored below.
        switch (event & 0x7f) {

            case CcpProtocol.CCP_CMD_ON:
                DebugLog.d("Effe ECC", "CCP_CMD_ON received.");
                break;

            case CcpProtocol.CCP_CMD_RECALL_SCENE:
                DebugLog.d("Effe ECC", "CCP_CMD_RECALL_SCENE received.");
                break;

            case CcpProtocol.CCP_EV_SETPOINT_UPDATE:
                DebugLog.d("Effe ECC", "CCP_EV_SETPOINT_UPDATE received.");
                break;

            case CcpProtocol.CCP_CMD_GET_STATE:

                DebugLog.d("Effe ECC", "CCP_CMD_GET_STATE received.");

                DebugLog.d("Effe ECC", Helpers.byteArrayToHex(data));

                // Index 24 is the highest byte read below, so 25 bytes is the minimum; a shorter
                // payload is logged and skipped, yet it is still stored below and still completes
                // a waiting getStatus.
                if (data == null || data.length < 25) {
                    DebugLog.d("Effe ECC", "CCP_CMD_GET_STATE payload too short.");
                    break;
                }

                ProductStatus status = new ProductStatus();


                // Hammam flags are single bits of data[0]: 0x01 panel, 0x02 GV2, 0x08 light, 0x10
                // fan, 0x20 cromo, 0x40 mood; e.g. 0x29 gives panel, light and cromo on.
                status.hammamPanelOn = ((data[0]&0xff)&1) != 0;
                status.hammamGV2Status = ((data[0]&0xff)&2) != 0;
                status.hammamLightStatus = ((data[0]&0xff)&8) != 0;
                status.hammamFanStatus = ((data[0]&0xff)&0x10) != 0;
                status.hammamCromoStatus = ((data[0]&0xff)&0x20) != 0;
                status.hammamMoodStatus = ((data[0]&0xff)&0x40) != 0;
                // Numeric fields are copied as signed Java bytes, in the range -128 to 127.
                status.hammamCurrentTemp = data[1];
                status.hammamCromoLoop = data[17];
                status.hammamVapoSetpoint = data[14];
                status.hammamFanSetpoint = data[15];
                // Domotic flag is bit 0x02 of data[24], the last byte the length check guarantees.
                status.hammamDomoticOn = ((data[24]&0xff)&2) != 0;





                // Sauna flags use all eight bits of data[5], from 0x01 for status up to 0x80 for
                // ready.
                status.saunaStatus = ((data[5]&0xff)&1) != 0;
                status.saunaLightStatus = ((data[5]&0xff)&2) != 0;
                status.saunaCromoStatus = ((data[5]&0xff)&4) != 0;
                status.saunaBiosauna = ((data[5]&0xff)&8) != 0;
                status.saunaMoodStatus = ((data[5]&0xff)&0x10) != 0;
                status.saunaIrStatus = ((data[5]&0xff)&0x20) != 0;
                status.saunaPanelOn = ((data[5]&0xff)&0x40) != 0;
                status.saunaIsReady = ((data[5]&0xff)&0x80) != 0;
                status.saunaCurrentTemp = data[7];
                status.saunaSetpoint = data[16];
                status.saunaCromoLoop = data[18];

                // For product code 17 with a cromo loop of 0, the cromo bit is reported as the
                // light and cromo as off, replacing the light bit read from 0x02; e.g. data[5] =
                // 0x04 gives light on, cromo off.
                if (product.getCode() == 17 && status.saunaCromoLoop == 0) {
                    status.saunaLightStatus = status.saunaCromoStatus;
                    status.saunaCromoStatus = false;
                }

                // Published only for a full-length state reply; other events leave the status
                // unchanged.
                update(status);

                break;
            case CcpProtocol.CCP_CMD_OFF:
                DebugLog.d("Effe ECC", "CCP_CMD_OFF received.");
                break;
            case CcpProtocol.CCP_CMD_GET_IDENTITY:
                DebugLog.d("Effe ECC", "CCP_CMD_GET_IDENTITY received.");
                break;
        }

        // The payload is kept by reference as it was received. getIdentity reads it after the 114
        // reply, so it is stored before the code that lets a waiting request complete.
        lastCcpDataIn = data;
        lastCcpAttrIn = (event & 0x7f);

    }

    /**
     * Payload of the last incoming message, null until one arrives; getIdentity is its only
     * reader.
     */
    byte[] lastCcpDataIn;
}
