/*
 * Bridges a Unity game to a Bluetooth LED device library, sending every outcome back to Unity as a
 * message to the "PGFretZealot" object through ULog. Unity first calls instance(), which binds the
 * library and the current Unity activity; every later method relies on the library handle and
 * context set there. Scanning runs in two steps: startScan checks the location permission, and
 * INT_startScan registers leScanCallback, which reports the first matching device. Unity then
 * passes that address to connect, and the set methods shape LED colors while sendCommandFlush
 * sends them. Permission results come back through onRequestPermissionsResult as Unity messages.
 */
package com.norlerex.fzunity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.fz.blelib.LEDBLELib;
import com.fz.blelib.LEDBLELibCallback;
import com.fz.blelib.PGFZCallback;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PluginClass extends UnityPlayerActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{
    /**
     * Shared object handed to Unity; stays null until the first instance() call.
     */
    private static PluginClass m_instance = null;
    
    /**
     * Creates the object only once, but runs initFZ on every call, so the activity, context and
     * library handle are fetched again and the library gets a fresh general callback each time.
     */
    public static PluginClass  instance() {
        if (m_instance==null)
            m_instance = new PluginClass();
        
        m_instance.initFZ();
        return m_instance;
    }
    
    /**
     * Must run before any method that touches mLib, uContext or uActivity, because those fields
     * are null until it does.
     */
    private void initFZ()
    {
        uActivity = UnityPlayer.currentActivity;
        uContext = uActivity.getApplicationContext();
        
        // Each general library event is only forwarded to Unity as a cbGeneral message; the
        // address and name arguments are dropped, except for the broadcast text.
        mLib = LEDBLELib.getInstance(uContext, new PGFZCallback() {
            @Override
            public void onStartScan()
            {ULog("cbGeneral", "onStartScan");}
            @Override
            public void onStopScan()
            {ULog("cbGeneral", "onStopScan");}
            
            @Override
            public void onConnecting(String address)
            {ULog("cbGeneral", "onConnecting");}
            @Override
            public void onConnected(String address)
            {ULog("cbGeneral", "onConnected");}
            @Override
            public void onDisconnected()
            {ULog("cbGeneral", "onDisconnected");}
            
            @Override
            public void onDeviceFound(String name, String address)
            {ULog("cbGeneral", "onDeviceFound");}
            
            @Override
            public void onBTBroadcastMessage(String message)
            {ULog("cbGeneral", "BTBroadcastMessage: " + message);}
        });
        ULog("cbGeneral", "init");
  }
    
    public Context          uContext;
    public Activity         uActivity;
    /**
     * Created afresh by INT_startScan and read by leScanCallback, which caps it at one device.
     */
    private List<BluetoothDevice> mLeDevices;  // Used by scan callbacks.
    private LEDBLELib       mLib; // Zealot LED Lib
    
    /**
     * Request codes let onRequestPermissionsResult tell which permission prompt is answering.
     */
    private static final int REQUEST_LOCATION = 0; //Android 6+ enforce the Location opt-in
    private static final int REQUEST_DISKWRITE = 1;

    /**
     * Returns false when the device has no Bluetooth adapter, and otherwise whether it is switched
     * on.
     */
    public boolean isBluetoothOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) //Device does not support Bluetooth
        {
            return false;
        }

        return adapter.isEnabled();
    }
    
    public boolean isLocationEnabled()
    {
        LocationManager lm = (LocationManager) uContext.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        
        // Each provider is checked in its own try, so an exception from one still lets the other
        // count; either provider being on is enough.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ignored) {
        }
        
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ignored) {
        }
        
        return gps_enabled || network_enabled;
    }
    
    /**
     * Before API 23 no runtime prompt exists, so scanning starts at once. On newer systems a
     * missing permission only opens the prompt, and no scan begins in this call.
     */
    public void startScan()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity,
                                                   Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(UnityPlayer.currentActivity,
                                                  new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                  REQUEST_LOCATION);
            }
            else {
                INT_startScan();
            }
        } else {
            INT_startScan();
        }
    }
    
    /**
     * Stops with a cbNotSupported message if the device lacks Bluetooth LE, before the device list
     * is reset or the library is touched.
     */
    public void INT_startScan()
    {
        if (!UnityPlayer.currentActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
            ULog("cbNotSupported", "FEATURE_BLUETOOTH_LE is not supported");
            return;
        }
        
        // A new list each scan lets a device found in an earlier scan be reported again.
        mLeDevices = new ArrayList<BluetoothDevice>();
        mLeDevices.clear();
        
        ULog("cbGeneral", "Scanning...");
        mLib.startScan(leScanCallback);
    }
    
    public void clear() {
        mLib.clear();
    }
    
    /**
     * The flush is posted to the UI thread, unlike the set calls, which run on the caller's
     * thread.
     */
    public void sendCommandFlush()
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            public void run() {
                mLib.sendCommandFlush();
            }
        });
    }
    
    public void Resume()
    {
        mLib.onResume();
    }
    
    /**
     * onPause reaches the library only while a connection is up; Resume forwards unconditionally.
     */
    public void Pause()
    {
        if (mLib.isConnected()) {
            mLib.onPause();
        }
    }
    
    public void sendCommandClear() {
        mLib.sendCommandBufferClear();
    }
    
    public boolean isConnected() {
        return mLib.isConnected();
    }
    
    /**
     * Each int is narrowed to a Java byte, which keeps the low 8 bits: 200 becomes -56 (the same
     * bits as 0xC8), and 300 becomes 44.
     */
    public void set(int start_pos, int red, int green, int blue, int white, int warm_white, int blending)
    {
        mLib.set((byte) start_pos, (byte) red, (byte) green, (byte) blue, (byte) white, (byte) warm_white, (byte) blending);
    }
    
    public void setAll(int red, int green, int blue, int white, int warm_white) {
        mLib.set_all((byte) red, (byte) green, (byte) blue, (byte) white, (byte) warm_white);
    }
    
    /**
     * Strand numbers outside 0 to 5 return silently, so Unity gets no message and nothing is sent.
     */
    public void setAcross(int strand, int red, int green, int blue, int white, int warm_white)
    {
        if ((strand < 0) || (strand > 5)) //Only strands 0 to 5 are accepted
        {
            return;
        }
        mLib.set_across((byte) strand, (byte) red, (byte) green, (byte) blue, (byte) white, (byte) warm_white);
    }
    
    public void setSubset(int start_pos, int red, int green, int blue, int white, int warm_white, int blending)
    {
        mLib.set_subset((byte) start_pos, (byte) red, (byte) green, (byte) blue, (byte) white, (byte) warm_white, (byte) blending);
    }
    
    /**
     * The address is passed to the library unchanged; the callback's results reach Unity as
     * cbConnected "YES" and cbDisconnected with an empty argument.
     */
    public void connect(String ADDRESS)
    {
        mLib.startService(ADDRESS, new LEDBLELibCallback()
        {
            public void onConnected()
            {
                ULog("cbConnected", "YES");
            }
            
            public void onServiceDiscovered(List<BluetoothGattService> serviceList)
            {
                try
                {
                    ULog("cbGeneral", "onServiceDiscovered");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            
            // The cbDisconnected message is still sent if the library's disconnect throws, because
            // the exception is only printed.
            public void onDisconnected()
            {
                try {
                    mLib.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ULog("cbDisconnected", "");
            }
            
            public void onDataReceived(byte[] data)
            {
            }
            
            public void onSerialNumberString(String serialNumber)
            {
            }
            
            public void onModelNumberString(String modelName)
            {
            }
            
            public void onBatteryString(String batteryPct)
            {
            }
            
            public void onHardwareRevisionString(String hwRev)
            {
            }
            
            public void onManufactureNameString(String manufacturerName)
            {
            }
        });
    }
    
    /**
     * Library errors are printed and swallowed, so the caller can't tell whether the disconnect
     * worked.
     */
    public void disconnect()
    {
        try {
            mLib.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Scan results are moved to the UI thread so that every read and write of mLeDevices happens
     * there.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord)
        {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(!mLeDevices.contains(device))
                    {
                        // Only an empty list accepts a device, so once one match is stored, every
                        // later result is ignored for this scan.
                        if (mLeDevices.size() == 0)
                        {
                            if (device.getName() != null)
                            {
                                String devName = device.getName().toLowerCase();
                                // The match is case-insensitive: a name such as "Fret Zealot 01"
                                // becomes "fret zealot 01" and passes. The reply is
                                // "name|address;".
                                if (devName.contains("fret zealot"))
                                {
                                    mLeDevices.add(device);
                                    ULog("cbScanCompleted", device.getName() + "|" + device.getAddress() + ";");
                                }
                            }
                        }
                    }
                }
            });
        }
    };
    
    /**
     * Results are dispatched by request code; other codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_LOCATION)
        {
            // A grant counts only when there is exactly one result and it is granted; an empty
            // array, as from a cancelled prompt, is reported as denied.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // A granted location request only informs Unity; this handler does not call
                // INT_startScan itself.
                ULog("cbAndroidIntScan", "CallScan");
            }
            else {
                ULog("cbAndroid", "LocationDenied");
            }
        } else if (requestCode == REQUEST_DISKWRITE)
        {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                ULog("cbAndroidDiskWrite", "OK");
            }
            else {
                ULog("cbAndroidDiskWrite", "NO");
            }
        }
    }
    
    /**
     * cmd is used as the name of the method called on the Unity object, and arg is its single
     * string argument.
     */
    void ULog(String cmd, String arg)
    {
        UnityPlayer.UnitySendMessage("PGFretZealot", cmd, arg);
    }
    
    /**
     * If the permission is missing, the prompt's answer arrives later in
     * onRequestPermissionsResult; if it is held, "OK" is sent at once. Either way the StrictMode
     * step below still runs.
     */
    public void DiskWrite()
    {
        if (ActivityCompat.checkSelfPermission(uActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(UnityPlayer.currentActivity,
                                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                              REQUEST_DISKWRITE);
        }
        else {
            ULog("cbAndroidDiskWrite", "OK");
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            try
            {
                // The method is looked up by name through reflection and invoked statically; any
                // failure is printed and the method returns normally.
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Reports whether the OS uses runtime permission prompts, that is API 23 or later; it does not
     * check whether the permission is already granted.
     */
    public boolean isDiskPermissionReq()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return true;
        }
        return false;
    }
}
