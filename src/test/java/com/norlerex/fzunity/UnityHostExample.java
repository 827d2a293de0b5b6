/*
 * Runs the whole flow once, as a game would: launch the plugin activity, enable Bluetooth with
 * location and the BLE feature, scan until one accepted device is found, connect to it, queue
 * three LED commands, flush them and disconnect. It reuses the PluginClassTest helpers to play the
 * device, and it prints the state and the written bytes instead of asserting.
 */
package com.norlerex.fzunity;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;

/**
 * The start, run with: mvn -q test -Dtest=UnityHostExample
 * It does the game's part: Android launches the plugin, a script calls it, Robolectric plays the device.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        Robolectric.buildActivity(PluginClass.class).setup();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        PluginClass plugin = PluginClass.instance();
        System.out.println("isBluetoothOn " + plugin.isBluetoothOn() + ", isLocationEnabled " + plugin.isLocationEnabled());
        plugin.startScan();
        PluginClassTest.advertise(adapter, PluginClassTest.acceptedName(), PluginClassTest.ADDRESS);
        // The scan result is the newest message because the device is accepted as soon as it
        // advertises, and the ten-second stop never runs here.
        String found = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1); // cbScanCompleted(name|address;)
        // For "NAME 1|00:11:22:33:44:55;", the text between '|' and ';' is the address.
        String address = found.substring(found.indexOf('|') + 1, found.indexOf(';'));

        plugin.connect(address);
        // The link must be accepted before flushing, because a flush writes nothing while
        // unconnected.
        ShadowBluetoothGatt device = PluginClassTest.acceptLink(adapter, address);
        plugin.setAll(0, 0, 0, 0, 0);
        plugin.set(3, 255, 0, 0, 0, 0, 0);
        plugin.setAcross(2, 0, 0, 255, 0, 0);
        plugin.sendCommandFlush();
        // In the format of flushWritesTheQueuedCommandsInOrder, setAll begins with 2 followed by
        // five zeros, and the 255 values show as -1.
        System.out.println("the device received " + Arrays.toString(device.getLatestWrittenBytes()));
        plugin.disconnect();
    }
}
