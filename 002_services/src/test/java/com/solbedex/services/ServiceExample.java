/*
 * The same example as SolbedexExample, for apps that start SolbedexService as an Android Service
 * rather than through SolbeDex.Builder. Settings and the callback go straight into
 * SolbedexPreferences, Robolectric creates and starts the Service, and each location follows the
 * firing of the alarm the Service set. echo prints each received line.
 */
package com.solbedex.services;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;

import com.solbedex.Host;
import com.solbedex.managers.SolbedexDataManager;
import com.solbedex.managers.SolbedexPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * The Service example: an app sets its key and callback and starts SolbedexService itself, under
 * Robolectric as Android and with the stand-in server on a fence file; the example then acts as the
 * device, firing each GPS alarm the Service sets and feeding it the next fix, and prints what the
 * app receives. See README.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceExample {

    @Test
    public void run() {
        // Only what the app receives is printed: Robolectric's and OkHttp's own logs go nowhere.
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        // Host(Path, Boolean) exists for Java through JvmOverloads; true turns echo on.
        Host host = new Host(Host.exampleFences(), true);
        SolbedexPreferences preferences = SolbedexPreferences.getInstance(host.getContext());
        preferences.setAppKey(System.getProperty("appKey", "example-app-key"));
        preferences.setUuid(System.getProperty("uuid", "f7826da6-4fa2-4e98-8024-bc5b71e0893e"));
        // The example app keeps no quiet hours, so messages show at any time of day.
        preferences.setSilenceWindow(0, 0);
        // Without the Builder, the callback is handed over through preferences.
        preferences.setServiceCallback(host.getCallback());
        // startCommand(0, 1) delivers onStartCommand with no flags and start id 1.
        ServiceController<SolbedexService> service = Robolectric.buildService(SolbedexService.class).create().startCommand(0, 1);
        boolean first = true;
        for (double[] fix : host.fixes()) {
            // Waits up to 15 s for the Service's next alarm before each location.
            host.fireGpsAlarm();
            System.out.println("-- fix " + fix[0] + ", " + fix[1] + " (" + fix[2] + " m)");
            host.feed(fix[0], fix[1], (float) fix[2]);
            // Only the first location has to wait until the fences are loaded.
            if (first) host.waitUntil("the fences", () -> SolbedexDataManager.getInstance().getFences() != null);
            first = false;
        }
        // The Service sets its next alarm once it has handled the last fix.
        AlarmManager alarms = host.getContext().getSystemService(AlarmManager.class);
        host.waitUntil("the next alarm", () -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        // Destroyed only after the next alarm exists, so the last round has fully ended.
        service.destroy();
        host.close();
    }
}
