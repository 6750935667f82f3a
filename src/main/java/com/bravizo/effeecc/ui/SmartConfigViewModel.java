/*
 * Sends Wi-Fi credentials to a device in two stages. An EsptouchTask runs first on an AsyncTask;
 * if it ends without success, MulticastSmartLinker takes over with a 45 second timeout. Success
 * from either stage, or the linker's timeout, clears mIsConnecting and posts true or false to
 * completed, which SmartConfigFragment observes. A receiver registered for the whole life of the
 * view model cancels the Esptouch run when Wi-Fi reports disconnected.
 */
package com.bravizo.effeecc.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.bravizo.effeecc.app.MyApplication;
import com.bravizo.effeecc.helper.DebugLog;
import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchListener;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;
import com.hiflying.smartlink.ISmartLinker;
import com.hiflying.smartlink.OnSmartLinkListener;
import com.hiflying.smartlink.SmartLinkedModule;
import com.hiflying.smartlink.v7.MulticastSmartLinker;

import java.util.List;

public class SmartConfigViewModel extends ViewModel implements OnSmartLinkListener {
    /**
     * Carries the outcome, true on success and false on timeout; setValue requires the main
     * thread.
     */
    private final MutableLiveData<Boolean> completed = new MutableLiveData<>();
    private static final String TAG = "EsptouchDemoActivity";
    /**
     * Credentials stored by startSmartConfig and read by both stages.
     */
    String apSsid = "";

    /**
     * Milliseconds: 45000 gives the fallback linker 45 seconds before onTimeOut.
     */
    private final int kSmartConfigTimeout = 45000;
    String apPassword = "";
    String apBssid = "";

    protected ISmartLinker mSnifferSmartLinker;

    private EsptouchAsyncTask mTask;

    /**
     * Blocks a second start while a run is going; reset only by onCompleted, onTimeOut or an
     * Esptouch success.
     */
    private boolean mIsConnecting = false;
    protected Handler mViewHandler = new Handler();

    public SmartConfigViewModel() {
        // Registered on the application context, so it outlives any activity and is unregistered
        // in onCleared.
        MyApplication.getInstance().getAppContext().registerReceiver(mReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    @Override
    protected void onCleared() {
        MyApplication.getInstance().getAppContext().unregisterReceiver(mReceiver);
        // The screen is gone: a run still going stops, and the shared linker lets go of this.
        if (mTask != null) {
            mTask.cancelEsptouch();
        }
        if (mSnifferSmartLinker != null) {
            mSnifferSmartLinker.setOnSmartLinkListener(null);
            mSnifferSmartLinker.stop();
        }
    }

    private void complete(Boolean result) {
        completed.setValue(result);
    }

    public LiveData<Boolean> getComplete() {
        return completed;
    }

    /**
     * Credentials are stored even during a run, but a new run starts only when mIsConnecting is
     * false.
     */
    public void startSmartConfig(String ssid, String bssid, String passwd) {
        apSsid = ssid;
        apBssid = bssid;
        apPassword = passwd;
        if (!mIsConnecting) {
            mIsConnecting = true;
            startEspSmartLink();
        }
    }

    private void startEspSmartLink() {
        // if touch in progress then stop first
        if (null != mTask) {
            // Cancelled before replacing, so two Esptouch runs never send at once.
            mTask.cancelEsptouch();
            mTask = null;
        }
        mTask = new EsptouchAsyncTask();
        // Arguments are SSID, BSSID, password and the wanted result count as text, which
        // doInBackground parses back for executeForResults.
        mTask.execute(apSsid, apBssid, apPassword, "1");
    }

    /**
     * Fallback stage, started from onPostExecute when Esptouch finished without success; the
     * linker is a shared singleton and reports back through the OnSmartLinkListener methods of
     * this object.
     */
    private void startHFSmartLink() {
        try {
            mSnifferSmartLinker = MulticastSmartLinker.getInstance();
            // 监听回调接口，重写之后onLinked/onCompeted中可以用来更新UI
            mSnifferSmartLinker.setOnSmartLinkListener(this);
            // 设置超时回调
            mSnifferSmartLinker.setTimeoutPeriod(kSmartConfigTimeout);
            // 开始配置
            mSnifferSmartLinker.start(MyApplication.getInstance().getAppContext(), apPassword, apSsid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLinked(SmartLinkedModule linkedModule) {
        DebugLog.w(TAG, "onLinked");
    }

    @Override
    public void onCompleted() {
        DebugLog.w(TAG, "onCompleted");
        if (null != mTask) {
            mTask.cancelEsptouch();
        }
        mIsConnecting = false;
        complete(true);
    }

    @Override
    public void onTimeOut() {
        DebugLog.w(TAG, "onTimeOut");
        if (null != mTask) {
            mTask.cancelEsptouch();
        }
        mIsConnecting = false;
        complete(false);
    }

    /**
     * Runs EsptouchTask off the main thread; onPostExecute then picks between success and the
     * fallback linker.
     */
    private class EsptouchAsyncTask extends AsyncTask<String, Void, List<IEsptouchResult>> {

        /**
         * Created in doInBackground; cancelEsptouch interrupts it to end a run still going.
         */
        private IEsptouchTask mEsptouchTask;
        // guards the creation of mEsptouchTask
        private final Object mLock = new Object();

        public void cancelEsptouch() {
            // cancel(true) makes AsyncTask skip onPostExecute, so a cancelled run never completes
            // or starts the fallback.
            cancel(true);
            if (mEsptouchTask != null) {
                mEsptouchTask.interrupt();
            }
        }

        @Override
        protected void onPreExecute() {
            if (mEsptouchTask != null) {
                mEsptouchTask.interrupt();
            }
        }

        @Override
        protected List<IEsptouchResult> doInBackground(String... params) {
            int taskResultCount = -1;
            synchronized (mLock) {
                String apSsid = params[0];
                String apBssid = params[1];
                String apPassword = params[2];
                String taskResultCountStr = params[3];
                // The fourth argument arrives as text, e.g. "1" parses to 1.
                taskResultCount = Integer.parseInt(taskResultCountStr);
                mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword, MyApplication.getInstance().getAppContext());
                mEsptouchTask.setPackageBroadcast(false);
                mEsptouchTask.setEsptouchListener(myListener);
            }
            // Called outside the lock; it blocks this worker thread until results arrive or the
            // task is interrupted.
            return mEsptouchTask.executeForResults(taskResultCount);
        }

        @Override
        protected void onPostExecute(List<IEsptouchResult> result) {
            // A null list returns without posting a result or starting the fallback.
            if (result == null) {
                return;
            }
            // Only the first result is checked: cancelled stops quietly, success completes,
            // anything else falls back to the linker.
            IEsptouchResult firstResult = result.get(0);
            // check whether the task is cancelled and no results received
            if (!firstResult.isCancelled()) {
                if (firstResult.isSuc()) {
                    mIsConnecting = false;
                    // The linker is stopped only if it was created and is still linking.
                    if (mSnifferSmartLinker != null &&
                            mSnifferSmartLinker.isSmartLinking()) {
                        mSnifferSmartLinker.stop();
                    }
                    complete(true);
                    DebugLog.w(TAG, "onCompleted");
                } else {
                    startHFSmartLink();
                }
            }
        }
    }

    private IEsptouchListener myListener = new IEsptouchListener() {
        @Override
        public void onEsptouchResultAdded(final IEsptouchResult result) {
            onEsptoucResultAddedPerform(result);
        }
    };

    private void onEsptoucResultAddedPerform(final IEsptouchResult result) {
    }

    /**
     * Only the Wi-Fi network state action is handled: a disconnect cancels and drops the Esptouch
     * run and leaves any linker run going.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    // Missing info or a connected state is ignored, as is a disconnect with no
                    // task.
                    if (info != null && !info.isConnected() && mTask != null) {
                        mTask.cancelEsptouch();
                        mTask = null;
                    }
                    break;
            }
        }
    };
}
