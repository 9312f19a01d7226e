/*
 * Process-wide broadcast receiver that turns connectivity-change broadcasts into connected or
 * disconnected calls on registered NetworkListeners. One lazily created instance is shared.
 * register attaches that instance to a Context, and each broadcast after the first is checked with
 * SynthesizeHelper.isNetworkConnected and passed on to every listener.
 */
package com.zenvivo.customSynthesize.library.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;


import tts.TtsLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tts2.TtsFileUtils;
import tts2.SynthesizeHelper;

public class NetworkStatusReceiver extends BroadcastReceiver {
    private static NetworkStatusReceiver instance;
    private List listeners = new ArrayList<>();

    private NetworkStatusReceiver() {

    }

    private boolean skipFirstCallback = true;

    /**
     * Synchronized on the class, so concurrent first calls still create a single instance.
     */
    public static synchronized NetworkStatusReceiver getInstance() {
        if (instance == null) {
            instance = new NetworkStatusReceiver();
        }
        return instance;
    }

    /**
     * Listeners run synchronously, in registration order, while this receiver's monitor is held,
     * so a slow listener delays the others.
     */
    private synchronized void notifyConnected() {
        for (Iterator it = listeners.iterator(); it.hasNext(); ) {
            NetworkListener listener = (NetworkListener) it.next();
            listener.onNetworkConnected();
        }
    }

    private synchronized void notifyDisconnected() {
        for (Iterator it = listeners.iterator(); it.hasNext(); ) {
            NetworkListener listener = (NetworkListener) it.next();
            listener.onNetworkDisconnected();
        }
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        context.registerReceiver(getInstance(), filter);
    }

    public synchronized void addListener(NetworkListener listener) {
        // A listener equal to one already added is ignored, so adding the same listener twice
        // still gives one call per broadcast.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // 先拦截第一次
        if (skipFirstCallback) {
            // The flag never resets, so only the very first broadcast in the instance's lifetime
            // is dropped, even if the receiver is registered again.
            skipFirstCallback = false;
            return;
        }
        TtsFileUtils.writeSysLog("onReceive--> "+ SynthesizeHelper.isNetworkConnected(context));
        if (SynthesizeHelper.isNetworkConnected(context)) {
            TtsLog.info("网络已连接");
            notifyConnected();
        } else {
            TtsLog.error("网络已断开");
            notifyDisconnected();
        }
    }
}
