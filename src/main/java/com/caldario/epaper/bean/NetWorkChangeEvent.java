package com.caldario.epaper.bean;

/**
 * 网络变化事件，event 为 ConnectivityManager 的网络类型
 */
public class NetWorkChangeEvent {

    private int event;

    public NetWorkChangeEvent(int event) {
        this.event = event;
    }

    public int getEvent() {
        return event;
    }
}
