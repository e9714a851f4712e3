/*
 * Android service that runs a Bluetooth LE scan and turns iBeacon advertisements into Beacon
 * objects. On Android O and later, each start command first puts the service in the foreground,
 * then starts one scan if none is running. Every scan result passes the callback's frame check and
 * parsing, then goes to updateBeacon, which keeps one entry per beacon, publishes a copy to
 * SolbedexDataManager and sends the package-local broadcast. onDestroy stops the scan.
 */
package com.solbedex.managers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.solbedex.classes.Beacon;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Scans for iBeacon frames while the tracker is near a beacon fence. Each beacon seen is stored in
 * {@link SolbedexDataManager} and announced with a "BroadcastBeaconUpdate" broadcast to the app.
 */
public class SolbedexBeaconManager extends Service {

    public static final String BEACON_UPDATE = "BroadcastBeaconUpdate";

    private final String logTag = "SolbedexBeaconMgr";
    private final String channelId = "solbedex_beacon_scan";
    /** Apple's company id, under which iBeacon frames are sent */
    private final int iBeaconCompanyId = 0x004C;

    /**
     * Null until a scan has started; it also serves as the "scan running" flag that each start
     * command checks.
     */
    private BluetoothLeScanner scanner;
    /**
     * Holds the newest sighting of each beacon, appended last. Entries are replaced, never
     * dropped, while the service lives, and the list is guarded by synchronizing on itself.
     */
    private final ArrayList<Beacon> beacons = new ArrayList<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService has to go to the foreground at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // Creating a channel that already exists leaves it as it is, so repeating this on each
            // start command changes nothing.
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, "Beacon scan", NotificationManager.IMPORTANCE_LOW));
            Notification notification = new Notification.Builder(this, channelId)
                    .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                    .setContentTitle("Looking for beacons")
                    .build();
            startForeground(1, notification);
        }
        if (scanner == null) {
            BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            // With Bluetooth off the scanner stays null, so a later start command tries again.
            if (adapter != null && adapter.isEnabled()) scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.startScan(scanCallback);
            } else {
                Log.d(logTag, "Bluetooth LE scanner is not available");
            }
        }
        // START_STICKY lets the system restart the service after killing it. onStartCommand then
        // runs with a null intent, which this code never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (scanner != null) {
            // Passing the same callback object ends the scan this service started.
            scanner.stopScan(scanCallback);
            scanner = null;
        }
        super.onDestroy();
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            // The returned bytes begin after the two-byte company id.
            byte[] data = record == null ? null : record.getManufacturerSpecificData(iBeaconCompanyId);
            // An iBeacon frame: 0x02 0x15, a 16-byte UUID, major, minor and the tx power at 1 m.
            if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) return;
            // Covers bytes 2 to 22, the 21 bytes (16 + 2 + 2 + 1) that 0x15 announces. ByteBuffer
            // reads them big-endian, the order in which these fields are sent.
            ByteBuffer buffer = ByteBuffer.wrap(data, 2, 21);
            String uuid = new UUID(buffer.getLong(), buffer.getLong()).toString();
            // Masking keeps major and minor unsigned: the bytes FF FE read as the short -2, and &
            // 0xFFFF turns that into 65534.
            int major = buffer.getShort() & 0xFFFF;
            int minor = buffer.getShort() & 0xFFFF;
            // get() keeps the sign, so a tx byte of C5 gives -59.
            int txPower = buffer.get();
            updateBeacon(new Beacon(uuid, major, minor, proximity(result.getRssi(), txPower), txPower, result.getRssi()));
        }
    };

    private void updateBeacon(Beacon beacon) {
        synchronized (beacons) {
            for (int i = 0; i < beacons.size(); i++) {
                Beacon old = beacons.get(i);
                // Matching on uuid, major and minor replaces the old sighting, so each beacon
                // appears only once.
                if (old.getUuid().equals(beacon.getUuid()) && old.getMajor() == beacon.getMajor() && old.getMinor() == beacon.getMinor()) {
                    beacons.remove(i);
                    break;
                }
            }
            beacons.add(beacon);
            // A copy is published, so later updates here don't change the list the data manager
            // hands out.
            SolbedexDataManager.getInstance().setBeacons(new ArrayList<>(beacons));
        }
        Intent intent = new Intent(BEACON_UPDATE);
        // setPackage keeps the broadcast inside this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Ranks a beacon by its distance estimated from the signal: immediate (under 0.5 m), near
     * (under 4 m), far, or unknown without a signal.
     */
    static String proximity(int rssi, int txPower) {
        // Zero means there is no reading, and the check also guards the division below.
        if (rssi == 0 || txPower == 0) return "unknown";
        double ratio = (double) rssi / txPower;
        // Both values are negative dBm, so the ratio is positive. Example with txPower -59: rssi
        // -50 gives 0.847^10 ≈ 0.19 m (immediate); -62 gives 0.89976 × 1.0508^7.7095 + 0.111 ≈
        // 1.43 m (near); -90 gives ≈ 23.4 m (far).
        double distance = ratio < 1 ? Math.pow(ratio, 10) : 0.89976 * Math.pow(ratio, 7.7095) + 0.111;
        if (distance < 0.5) return "immediate";
        if (distance < 4) return "near";
        return "far";
    }
}
