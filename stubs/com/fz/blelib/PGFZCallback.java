// Replacement for the LED strip's Bluetooth library: what it reports to the plugin.
package com.fz.blelib;

public interface PGFZCallback
{
    void onStartScan();
    void onStopScan();
    void onConnecting(String address);
    void onConnected(String address);
    void onDisconnected();
    void onDeviceFound(String name, String address);
    void onBTBroadcastMessage(String message);
}
