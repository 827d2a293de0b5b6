// Replacement for the LED strip's Bluetooth library: what it reports of one connection.
package com.fz.blelib;

import android.bluetooth.BluetoothGattService;

import java.util.List;

public interface LEDBLELibCallback
{
    void onConnected();
    void onServiceDiscovered(List<BluetoothGattService> serviceList);
    void onDisconnected();
    void onDataReceived(byte[] data);
    void onSerialNumberString(String serialNumber);
    void onModelNumberString(String modelName);
    void onBatteryString(String batteryPct);
    void onHardwareRevisionString(String hwRev);
    void onManufactureNameString(String manufacturerName);
}
