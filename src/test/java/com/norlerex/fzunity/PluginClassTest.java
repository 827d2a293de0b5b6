/*
 * Robolectric tests for PluginClass, which each build the activity, call the plugin's public
 * methods and play the Bluetooth device, location and permission answers through Robolectric
 * shadows. Every outcome is checked on UnityPlayer.messages, where the stub records each message
 * sent to the game as "method(arg)". That list and the plugin from PluginClass.instance() are
 * static, so setUp resets both before each test. The link helpers must run in order:
 * plugin.connect first, then acceptLink on the GATT it opened. advertise and acceptLink are
 * package-visible so that UnityHostExample can reuse them.
 */
package com.norlerex.fzunity;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.bluetooth.BluetoothGattCharacteristic.*;
import static android.content.pm.PackageManager.*;
import static android.location.LocationManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import java.util.regex.*;

@RunWith(RobolectricTestRunner.class)
public class PluginClassTest {
    /**
     * The device that connects and the accepted scan result; package-visible for UnityHostExample.
     */
    static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * What one ACTION_STATE_CHANGED broadcast is expected to produce: cbGeneral with the action
     * after "BTBroadcastMessage: ".
     */
    private static final String STATE_MESSAGE = "cbGeneral(BTBroadcastMessage: " + BluetoothAdapter.ACTION_STATE_CHANGED + ")";

    private PluginClass activity;
    /**
     * Taken from instance(), which instanceFollowsTheCurrentActivity expects to outlive a single
     * activity.
     */
    private PluginClass plugin;
    private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void setUp() {
        // setup() runs the activity through create, start and resume, and building it already
        // sends cbGeneral(init), which the clear below drops.
        activity = Robolectric.buildActivity(PluginClass.class).setup().get();
        plugin = PluginClass.instance();
        plugin.disconnect(); // the LED library is one for the process: no link is left from another test
        // An enabled adapter is the starting point that bluetoothIsOnOnlyWithAnEnabledAdapter
        // asserts.
        shadowOf(adapter).setEnabled(true);
        UnityPlayer.messages.clear();
    }

    /** A name that the plugin's scan filter accepts, taken from the filter itself. */
    static String acceptedName() throws Exception {
        // The path is relative to the working directory, so the test must run from the project
        // root, as Maven runs it.
        String source = new String(Files.readAllBytes(Paths.get("src/main/java/com/norlerex/fzunity/PluginClass.java")));
        // The lazy group captures the literal of the first devName.contains("...") call; for a
        // literal "strip" the name below would be "STRIP 1".
        Matcher filter = Pattern.compile("devName\\.contains\\(\"(.+?)\"\\)").matcher(source);
        // Fails the test outright if the source has no such call, rather than scanning with an
        // empty name.
        assertTrue(filter.find());
        return filter.group(1).toUpperCase() + " 1";
    }

    static void advertise(BluetoothAdapter adapter, String name, String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Calls the callback of the one running LE scan directly, so startScan must have been
        // called first; the RSSI of -60 and the empty scan record are arbitrary.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
    }

    /** The device takes the link that connect() opened: a read-only, then a writable characteristic. */
    static ShadowBluetoothGatt acceptLink(BluetoothAdapter adapter, String address) {
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(), PROPERTY_READ, PERMISSION_READ));
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(), PROPERTY_WRITE, PERMISSION_WRITE));
        // Index 0 is the first GATT that connectGatt opened for this device.
        ShadowBluetoothGatt gatt = shadowOf(shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts().get(0));
        gatt.addDiscoverableService(service);
        // The services are added before the connection is reported because the connected callback
        // starts service discovery.
        gatt.notifyConnection(address);
        return gatt;
    }

    private ShadowBluetoothGatt connect() {
        plugin.connect(ADDRESS);
        return acceptLink(adapter, ADDRESS);
    }

    private void allowScan(boolean bleFeature) {
        // Location is granted here but not in setUp, so tests that skip allowScan see the
        // permission missing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        shadowOf(activity.getPackageManager()).setSystemFeature(FEATURE_BLUETOOTH_LE, bleFeature);
    }

    private static void broadcastBluetoothState() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        // sendBroadcast only queues delivery on the main looper; idling delivers it before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Android asked for the one permission with this code; the user grants it. */
    private void grantRequested(int requestCode, String permission) {
        // Robolectric never answers a permission request itself, so this checks the last request
        // and then calls the result callback by hand.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertArrayEquals(new String[]{permission}, request.requestedPermissions);
        activity.onRequestPermissionsResult(requestCode, request.requestedPermissions, new int[]{PERMISSION_GRANTED});
    }

    /** Unity got exactly these messages since the last check. */
    private static void assertSent(String... messages) {
        assertEquals(Arrays.asList(messages), UnityPlayer.messages);
        UnityPlayer.messages.clear();
    }

    @Test
    public void instanceFollowsTheCurrentActivity() {
        assertSame(activity, UnityPlayer.currentActivity);
        assertSame(activity, plugin.uActivity);
        // A second activity must not create a second plugin; the same instance now points at the
        // newer activity.
        PluginClass next = Robolectric.buildActivity(PluginClass.class).setup().get();
        assertSame(plugin, PluginClass.instance());
        assertSame(next, plugin.uActivity);
        // Only one init remains, from next, since setUp cleared the first.
        assertSent("cbGeneral(init)");
    }

    @Test
    public void bluetoothIsOnOnlyWithAnEnabledAdapter() {
        assertTrue(plugin.isBluetoothOn());
        shadowOf(adapter).setEnabled(false);
        assertFalse(plugin.isBluetoothOn());
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertFalse(plugin.isBluetoothOn());
    }

    @Test
    public void locationIsOnWithEitherProvider() {
        // The shadow starts with GPS on, so turning off only the network provider still leaves
        // location on.
        ShadowLocationManager location = shadowOf(activity.getSystemService(LocationManager.class));
        location.setProviderEnabled(NETWORK_PROVIDER, false);
        assertTrue(plugin.isLocationEnabled());
        location.setProviderEnabled(GPS_PROVIDER, false);
        assertFalse(plugin.isLocationEnabled());
        location.setProviderEnabled(NETWORK_PROVIDER, true);
        assertTrue(plugin.isLocationEnabled());
    }

    @Test
    public void scanCompletesWithTheFirstAcceptedNameAndEndsByItself() throws Exception {
        allowScan(true);
        plugin.startScan();
        // A rejected name and a null name must each still give onDeviceFound but no result.
        advertise(adapter, "Speaker", "00:11:22:33:44:01");
        advertise(adapter, null, "00:11:22:33:44:02");
        advertise(adapter, acceptedName(), ADDRESS);
        advertise(adapter, acceptedName(), "00:11:22:33:44:03");
        // Ten seconds reaches the stub's SCAN_PERIOD of 10000 ms, so the delayed stop runs, sends
        // onStopScan and removes the scan callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        String found = "cbGeneral(onDeviceFound)";
        // There is one onDeviceFound per advertisement, and one cbScanCompleted for the first
        // accepted device only, as "name|address;"; the fourth advertisement is only found.
        assertSent("cbGeneral(Scanning...)", "cbGeneral(onStartScan)", found, found, found,
                "cbScanCompleted(" + acceptedName() + "|" + ADDRESS + ";)", found, "cbGeneral(onStopScan)");
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void scanNeedsBluetoothLe() {
        allowScan(false);
        plugin.startScan();
        assertSent("cbNotSupported(FEATURE_BLUETOOTH_LE is not supported)");
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void scanWithoutLocationAsksForItFirst() {
        plugin.startScan();
        // With no location permission, no scan is started; the request uses code 0, and granting
        // it gives cbAndroidIntScan(CallScan) rather than a scan.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        grantRequested(0, ACCESS_FINE_LOCATION);
        assertSent("cbAndroidIntScan(CallScan)");
    }

    @Test
    public void deniedAndEmptyPermissionAnswers() {
        // A denial and an empty result both give LocationDenied for code 0, and a denial for code
        // 1 gives a disk write NO.
        activity.onRequestPermissionsResult(0, new String[]{ACCESS_FINE_LOCATION}, new int[]{PERMISSION_DENIED});
        activity.onRequestPermissionsResult(0, new String[0], new int[0]);
        activity.onRequestPermissionsResult(1, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PERMISSION_DENIED});
        assertSent("cbAndroid(LocationDenied)", "cbAndroid(LocationDenied)", "cbAndroidDiskWrite(NO)");
    }

    @Test
    public void connectionIsReportedOnceAndClosed() {
        ShadowBluetoothGatt gatt = connect();
        // Connecting gives the messages in this order; discovery follows because acceptLink added
        // a service.
        assertSent("cbGeneral(onConnecting)", "cbConnected(YES)", "cbGeneral(onConnected)", "cbGeneral(onServiceDiscovered)");
        assertTrue(plugin.isConnected());
        plugin.disconnect();
        assertTrue(gatt.isClosed());
        assertFalse(plugin.isConnected());

        gatt = connect();
        UnityPlayer.messages.clear();
        // A disconnect reported by the device, unlike plugin.disconnect(), gives cbDisconnected
        // with an empty argument, then onDisconnected.
        gatt.notifyDisconnection(ADDRESS);
        assertSent("cbDisconnected()", "cbGeneral(onDisconnected)");
        assertFalse(plugin.isConnected());
    }

    @Test
    public void flushWritesTheQueuedCommandsInOrder() {
        ShadowBluetoothGatt gatt = connect();
        plugin.set(1, 2, 3, 4, 5, 6, 7);
        plugin.setAll(255, 0, 0, 0, 0);
        plugin.setAcross(5, 1, 1, 1, 1, 1);
        plugin.setSubset(300, 1, 2, 3, 4, 5, 6);
        plugin.clear();
        plugin.sendCommandFlush();
        // One write holds each command byte followed by its arguments: set 1, setAll 2 with 255 as
        // byte -1, setAcross 3, setSubset 4 with 300 wrapped to 44 (300 - 256), and clear 5.
        assertArrayEquals(new byte[]{1, 1, 2, 3, 4, 5, 6, 7, 2, -1, 0, 0, 0, 0, 3, 5, 1, 1, 1, 1, 1,
                4, 44, 1, 2, 3, 4, 5, 6, 5}, gatt.getLatestWrittenBytes());
    }

    @Test
    public void clearedAndOutOfRangeCommandsAreNotSent() {
        ShadowBluetoothGatt gatt = connect();
        plugin.setAcross(-1, 1, 1, 1, 1, 1);
        plugin.setAcross(6, 1, 1, 1, 1, 1);
        plugin.setAll(9, 9, 9, 9, 9);
        // Everything queued so far is dropped, so only the byte 5 from clear() reaches the device.
        plugin.sendCommandClear();
        plugin.clear();
        plugin.sendCommandFlush();
        assertArrayEquals(new byte[]{5}, gatt.getLatestWrittenBytes());
    }

    @Test
    public void resumeForwardsBroadcastsUntilPauseWhileConnected() {
        plugin.Resume();
        plugin.Pause();
        // After Resume then Pause while unconnected, the broadcast is still expected to reach the
        // game.
        broadcastBluetoothState();
        assertSent(STATE_MESSAGE);
        connect();
        plugin.Resume();
        UnityPlayer.messages.clear();
        broadcastBluetoothState();
        // The message arrives exactly once, so the second Resume must not register a second
        // receiver.
        assertSent(STATE_MESSAGE);
        plugin.Pause();
        // Pause while connected stops forwarding.
        broadcastBluetoothState();
        assertSent();
    }

    @Test
    public void diskWriteAsksForStorageUnlessGranted() {
        assertTrue(plugin.isDiskPermissionReq());
        plugin.DiskWrite();
        // The first DiskWrite must request storage with code 1, and the granted answer gives OK.
        grantRequested(1, WRITE_EXTERNAL_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The permission is now granted, so OK is expected without a further request.
        plugin.DiskWrite();
        assertSent("cbAndroidDiskWrite(OK)", "cbAndroidDiskWrite(OK)");
    }
}
