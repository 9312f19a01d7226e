package com.zenvivo.customSynthesize.library.network;

/** Connectivity changes forwarded by {@link NetworkStatusReceiver}. */
public interface NetworkListener {
    void onNetworkConnected();

    void onNetworkDisconnected();
}
