// Stand-in for react-native-webrtc's PeerConnectionObserver event lambdas under a shrunk name (kinds 14-20: track removed, data channel, ICE connection, ICE gathering, connection state, ICE candidate, signaling state). The events are not built here.
package com.facebook.react.modules.core;

public class b_2 implements Runnable {
    public final int kind;
    public final Object observer;
    public final Object value;

    public b_2(int kind, Object observer, Object value) {
        this.kind = kind;
        this.observer = observer;
        this.value = value;
    }

    @Override
    public void run() {
    }
}
