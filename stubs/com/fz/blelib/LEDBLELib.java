// Replacement for the LED strip's Bluetooth library, on Android's Bluetooth API: it scans, keeps one
// GATT link, queues LED commands and writes them to the strip's first writable characteristic.
package com.fz.blelib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;

public class LEDBLELib
{
    private static final long SCAN_PERIOD = 10000; // ms
    private static LEDBLELib sInstance;

    private Context mContext;
    private PGFZCallback mCallback;
    private LEDBLELibCallback mServiceCallback;
    private BluetoothGatt mGatt;
    private boolean mConnected;
    private Context mReceiverContext; // the context the receiver is registered with, or null
    private final ByteArrayOutputStream mBuffer = new ByteArrayOutputStream();

    public static LEDBLELib getInstance(Context context, PGFZCallback callback)
    {
        if (sInstance == null)
            sInstance = new LEDBLELib();
        sInstance.mContext = context;
        sInstance.mCallback = callback;
        return sInstance;
    }

    public void startScan(final BluetoothAdapter.LeScanCallback callback)
    {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback()
        {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
            {
                mCallback.onDeviceFound(device.getName(), device.getAddress());
                callback.onLeScan(device, rssi, scanRecord);
            }
        };
        if (!adapter.startLeScan(scanCallback))
            return;
        mCallback.onStartScan();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                adapter.stopLeScan(scanCallback);
                mCallback.onStopScan();
            }
        }, SCAN_PERIOD);
    }

    public void startService(String address, LEDBLELibCallback callback)
    {
        disconnect(); // one link at a time, and a new link starts unconnected
        mServiceCallback = callback;
        mCallback.onConnecting(address);
        mGatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).connectGatt(mContext, false, mGattCallback);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            boolean connected = newState == BluetoothProfile.STATE_CONNECTED;
            if (connected == mConnected)
                return;
            mConnected = connected;
            if (connected) {
                mServiceCallback.onConnected();
                mCallback.onConnected(gatt.getDevice().getAddress());
                gatt.discoverServices();
            } else {
                mServiceCallback.onDisconnected();
                mCallback.onDisconnected();
            }
        }
        
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            mServiceCallback.onServiceDiscovered(gatt.getServices());
        }
    };

    public boolean isConnected()
    {
        return mConnected;
    }

    public void disconnect()
    {
        mConnected = false;
        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }
    }

    public void set(byte start_pos, byte red, byte green, byte blue, byte white, byte warm_white, byte blending)
    {
        queue(1, start_pos, red, green, blue, white, warm_white, blending);
    }

    public void set_all(byte red, byte green, byte blue, byte white, byte warm_white)
    {
        queue(2, red, green, blue, white, warm_white);
    }

    public void set_across(byte strand, byte red, byte green, byte blue, byte white, byte warm_white)
    {
        queue(3, strand, red, green, blue, white, warm_white);
    }

    public void set_subset(byte start_pos, byte red, byte green, byte blue, byte white, byte warm_white, byte blending)
    {
        queue(4, start_pos, red, green, blue, white, warm_white, blending);
    }

    public void clear()
    {
        queue(5);
    }

    private void queue(int command, byte... args)
    {
        mBuffer.write(command);
        mBuffer.write(args, 0, args.length);
    }

    public void sendCommandBufferClear()
    {
        mBuffer.reset();
    }

    public void sendCommandFlush()
    {
        if (!mConnected)
            return;
        for (BluetoothGattService service : mGatt.getServices()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                    characteristic.setValue(mBuffer.toByteArray());
                    mGatt.writeCharacteristic(characteristic);
                    mBuffer.reset();
                    return;
                }
            }
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            mCallback.onBTBroadcastMessage(intent.getAction());
        }
    };

    public void onResume()
    {
        if (mReceiverContext == mContext)
            return;
        mReceiverContext = mContext;
        mContext.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public void onPause()
    {
        if (mReceiverContext == null)
            return;
        mReceiverContext.unregisterReceiver(mReceiver);
        mReceiverContext = null;
    }
}
