/*
 * Runs a foreground service that reports the player's presence to a game server every ten seconds
 * and attaches the latest location fix when it is fresh. An activity calls start, which stores the
 * session token and server base URL in static fields and then launches the service. onCreate posts
 * the notification, takes a partial wake lock and schedules pulse, and onStartCommand registers
 * for GPS and network updates. onLocationChanged keeps one chosen fix, which pulse reads on the
 * worker thread. An empty session, a 401 or 403 reply, or the latest instance's onDestroy clears
 * the token and ends the cycle.
 */
package com.gardevex;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class PresenceService extends Service implements LocationListener {
    private static final String CHANNEL = "gardevex_presence";
    /**
     * Shared between start on the calling thread, pulse on the worker thread and the lifecycle
     * callbacks; an empty value means no session, and then pulse and onStartCommand do nothing.
     */
    private static volatile String token = "";
    private static volatile String base = "";
    /**
     * Counts launches by start; each instance keeps the count it was started with, so the late
     * onDestroy of a replaced instance leaves the newer launch's token alone.
     */
    private static volatile long launches = 0;
    private long launch;
    /**
     * Set once the notification prompt has been requested, so it is asked at most once per
     * process.
     */
    private static boolean notificationAsked = false;
    private LocationManager manager;
    private PowerManager.WakeLock wake;
    private ScheduledExecutorService worker;
    /**
     * Written by location callbacks on the main looper and read by pulse on the worker thread.
     */
    private volatile Location fix;

    /**
     * Returns false only when no location permission is granted or the service launch throws; an
     * empty session stops the service and returns true.
     */
    public static boolean start(Activity activity, String url, String session) {
        if (session.isEmpty()) {
            token = "";
            activity.stopService(new Intent(activity, PresenceService.class));
            return true;
        }
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
            && activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) return false;
        // The same session and URL means the running service already reports for them, so nothing
        // is relaunched.
        if (token.equals(session) && base.equals(url)) return true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !notificationAsked
            && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            notificationAsked = true;
            // The request is posted to the UI thread and not awaited, so the service starts
            // whatever the user answers.
            activity.runOnUiThread(() -> activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7317));
        }
        // The token must be set before the launch, because onStartCommand stops the service when
        // it finds the token empty.
        token = session;
        base = url;
        launches++;
        try {
            activity.startForegroundService(new Intent(activity, PresenceService.class));
            return true;
        }
        catch (RuntimeException ignored) {
            // Clearing the token stops the check above from treating a failed launch as already
            // running.
            token = "";
            return false;
        }
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        NotificationManager notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notifications.createNotificationChannel(new NotificationChannel(CHANNEL,
                "Присутствие в игре", NotificationManager.IMPORTANCE_LOW));
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent content = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notice = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("Gardevex работает")
                .setContentText("Позиция Героя обновляется. Для выхода откройте игру.")
                .setOngoing(true)
                .setContentIntent(content).build();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                startForeground(3217, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else startForeground(3217, notice);
        }
        catch (RuntimeException ignored) {
            // The foreground start can be refused; stop quietly.
            stopSelf();
            return;
        }
        // Reached only after startForeground succeeded; a null manager tells onStartCommand that
        // onCreate gave up.
        manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "Gardevex:presence");
        wake.acquire();
        worker = Executors.newSingleThreadScheduledExecutor();
        // With a fixed delay, each pulse starts ten seconds after the previous one ends, so a slow
        // request never overlaps the next.
        worker.scheduleWithFixedDelay(this::pulse, 0, 10, TimeUnit.SECONDS);
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        launch = launches;
        if (token.isEmpty() || manager == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        listen();
        return START_NOT_STICKY;
    }

    private void listen() {
        try {
            for (String provider : new String[]{ LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
                if (!manager.isProviderEnabled(provider)) continue;
                // Before Android 12 the GPS provider needs fine location, so with coarse only it is
                // skipped and the network provider still reports.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && provider.equals(LocationManager.GPS_PROVIDER)
                    && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) continue;
                // Updates come at most every 10 000 ms with no minimum distance and are delivered
                // on the main looper.
                manager.requestLocationUpdates(provider, 10000, 0, this, Looper.getMainLooper());
                Location last = manager.getLastKnownLocation(provider);
                // The last known location goes through the same filter, which gives pulse a fix
                // before the first update arrives.
                if (last != null) onLocationChanged(last);
            }
        }
        catch (SecurityException denied) { stopSelf(); }
    }

    @Override public void onLocationChanged(Location location) {
        Location current = fix;
        // A zero time stands for no current fix; the stored copy keeps fix independent of the
        // object the caller passed.
        if (LocationPreference.shouldUse(current != null
            && LocationManager.GPS_PROVIDER.equals(current.getProvider()),
            current == null ? 0 : current.getElapsedRealtimeNanos(),
            LocationManager.GPS_PROVIDER.equals(location.getProvider()),
            location.getElapsedRealtimeNanos(), SystemClock.elapsedRealtimeNanos())) fix = new Location(location);
    }

    private void pulse() {
        String session = token;
        String origin = base;
        if (session.isEmpty()) return;
        HttpURLConnection connection = null;
        try {
            JSONObject body = new JSONObject();
            Location location = fix;
            if (location != null) {
                // Age is in milliseconds on the elapsed clock, so for a fix taken 12 s ago the
                // timestamp is the wall clock minus 12 000 ms. Fixes 30 s or older, or with a
                // negative age, are left out, and an empty object is sent instead.
                long age = (SystemClock.elapsedRealtimeNanos()
                    - location.getElapsedRealtimeNanos()) / 1000000;
                if (age >= 0 && age < 30000) body.put("position", new JSONObject()
                        .put("latitude", location.getLatitude())
                        .put("longitude", location.getLongitude())
                        .put("timestamp", System.currentTimeMillis() - age));
            }
            connection = (HttpURLConnection) new URL(origin + "/game/v1/presence").openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", "Bearer " + session);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Status 401 or 403 ends the session; any other status or exception is ignored, and
            // the next pulse tries again.
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
                // Only the rejected session is cleared, so a newer token set by start in the
                // meantime survives.
                if (session.equals(token)) {
                    token = "";
                    stopSelf();
                }
            }
        }
        catch (Exception ignored) {}
        finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {}

    @Override public void onDestroy() {
        // Clearing the token lets a later start with the same session launch the service again;
        // only the instance of the latest launch clears it.
        if (launch == launches) token = "";
        // shutdownNow interrupts a pending pulse; worker, manager and wake stay null when onCreate
        // stopped early.
        if (worker != null) worker.shutdownNow();
        if (manager != null) {
            try { manager.removeUpdates(this); }
            catch (SecurityException ignored) {}
        }
        if (wake != null && wake.isHeld()) wake.release();
        stopForeground(true);
        super.onDestroy();
    }
}
