package com.velnenor.androidapp.cameraaddon.stickercreator.device;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.IBinder;

import com.velnenor.androidapp.cameraaddon.stickercreator.utility.Debug;

/**
 * Receives the device's high-temperature broadcast and reports it to the listener.
 */
public class ThermalAlertReceiver extends BroadcastReceiver {
    /**
     * Broadcast sent when the device has reached a high temperature.
     */
    public static final String ACTION_THERMAL_ALERT =
            "com.velnenor.androidapp.cameraaddon.stickercreator.intent.action.THERMAL_ALERT";
    /**
     * Service that watches the device temperature and sends ACTION_THERMAL_ALERT.
     */
    public static final String ACTION_THERMAL_SERVICE =
            "com.velnenor.androidapp.cameraaddon.stickercreator.intent.action.THERMAL_SERVICE";
    private static final String TAG = "ThermalAlertReceiver";

    private final Context mContext;
    private final ThermalAlertReceiverListener mListener;
    private boolean mIsHighTemperature = false;
    private boolean mIsBound = false;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Debug.v(TAG, "thermal service connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Debug.v(TAG, "thermal service disconnected");
        }
    };

    /**
     * Listener for high temperature.
     */
    public interface ThermalAlertReceiverListener {
        /**
         * @param isOnStartup True when the device was already hot as the receiver was registered.
         */
        void onReachHighTemperature(boolean isOnStartup);
    }

    public ThermalAlertReceiver(Context context, ThermalAlertReceiverListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void registerReceiver() {
        IntentFilter filter = new IntentFilter(ACTION_THERMAL_ALERT);
        // The alert comes from outside the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        } else {
            mContext.registerReceiver(this, filter);
        }
    }

    /**
     * Call only after registerReceiver.
     */
    public void unregisterReceiver() {
        mContext.unregisterReceiver(this);
    }

    /**
     * Binds the device's thermal service. A device without one is never hot.
     */
    public void bindThermalService() {
        Intent intent = new Intent(ACTION_THERMAL_SERVICE);
        ResolveInfo info = mContext.getPackageManager().resolveService(intent, 0);
        if (info == null) {
            Debug.v(TAG, "No thermal service on this device.");
            return;
        }
        intent.setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
        try {
            mIsBound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Debug.w(TAG, "Can not bind thermal service.", e);
        }
    }

    public void unbindThermalService() {
        if (mIsBound) {
            mContext.unbindService(mConnection);
            mIsBound = false;
        }
    }

    public boolean isAlreadyHighTemperature() {
        return mIsHighTemperature;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && ACTION_THERMAL_ALERT.equals(intent.getAction())) {
            Debug.v(TAG, "onReceive high temperature");
            mIsHighTemperature = true;
            // A sticky alert delivered on registration means the device was hot at startup.
            mListener.onReachHighTemperature(isInitialStickyBroadcast());
        }
    }
}
