/*
 * Runs SolbedexService as a started Android Service. start() stores the key and callback in
 * preferences and lets Robolectric create and start the Service, and each round begins with
 * fireGpsAlarm. The tests cover an install, fence and entry run across a restart, recovery after
 * the network was off, and the GPS error. The Service's static isStarted flag is cleared after
 * every test.
 */
package com.solbedex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.solbedex.Host;
import com.solbedex.managers.SolbedexDataManager;
import com.solbedex.managers.SolbedexPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SolbedexServiceTest {

    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
        // isStarted is static and outlives the destroyed Service; left true, it would carry into
        // the next test.
        ReflectionHelpers.setStaticField(SolbedexService.class, "isStarted", false);
    }

    /** Starts the Service the way Android does for an app that starts it. */
    private ServiceController<SolbedexService> start() {
        SolbedexPreferences preferences = SolbedexPreferences.getInstance(host.getContext());
        preferences.setAppKey("app-key");
        preferences.setServiceCallback(host.getCallback());
        return Robolectric.buildService(SolbedexService.class).create().startCommand(0, 1);
    }

    @Test
    public void theStartedServiceInstallsFetchesFencesAndReportsAnEntryUntilDestroyed() {
        // Quiet hours around now: the entry is broadcast, its message is not.
        host.quietHours(true);
        ServiceController<SolbedexService> service = start();
        host.await("onStarted");
        // The first round installs the device and loads the fences around longitude 24.934.
        host.fireGpsAlarm();
        host.feed(60.17, 24.934);
        host.waitUntil("the fences", () -> SolbedexDataManager.getInstance().getFences() != null);
        host.fireGpsAlarm();
        // The second round is at 24.94, inside Office.
        host.feed(60.17, 24.94);
        host.await("SolbedexEventEnter Office");
        assertFalse(host.getReceived().stream().anyMatch(line -> line.startsWith("SolbedexAction")));
        // Only one observation is sent across both rounds.
        assertEquals(Arrays.asList("POST /install", "GET /install/location", "POST /observation"), host.getServer().requests());
        service.destroy();
        host.await("onStopped");
        // Started again, the Service tracks again.
        ServiceController<SolbedexService> again = start();
        // The new Service must set an alarm again, or fireGpsAlarm times out.
        host.fireGpsAlarm();
        again.destroy();
    }

    /**
     * The timeout fails the test if the Service blocks the main thread while it waits for the
     * network.
     */
    @Test(timeout = 20000)
    public void withoutNetworkTheServiceRetriesAfter30SecondsWithoutHoldingTheMainThread() {
        ConnectivityManager connectivity = host.getContext().getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // No network at start, so the install cannot be sent yet.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ServiceController<SolbedexService> service = start();
        host.await("onStarted");
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Moves the looper clock 30 s so the retry comes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        host.waitUntil("the install", () -> SolbedexPreferences.getInstance(host.getContext()).getInstallId() == 1L);

        // Offline at the first fix: the fences come 30 s later.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.fireGpsAlarm();
        host.feed(60.17, 24.934);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The round ran offline, so only the earlier install has reached the server.
        assertEquals(Arrays.asList("POST /install"), host.getServer().requests());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        host.waitUntil("the fences", () -> SolbedexDataManager.getInstance().getFences() != null);
        service.destroy();
    }

    @Test
    public void withGpsOffTheAppIsToldOfAGpsError() {
        shadowOf(host.getContext().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Destroyed at once; the GPS error is expected from that start.
        start().destroy();
        host.await("onError GPS_ERROR");
    }
}
