/*
 * The README's start example: plays the game engine's part. It runs GardevexActivity under
 * Robolectric, makes each call given in -Dcalls (";"-separated "field.method arg|arg", where field
 * is one of the activity's component fields or "activity"; "sleep ms" waits for background work)
 * and prints what each call returns, poll results included. As the user and the system would, it
 * grants the permissions the components ask for and creates the services they start. As the
 * installed, signed host would, it gives this package a signature, and the release APK named by
 * -Dupdate.apk the same one; -Dupdate.downloads points ClientUpdate at the update server. The
 * device's keystore and fingerprint sensor are the stubs' stand-ins: "sensor.touch" and
 * "sensor.cancel" answer the latest biometric prompt, and as the engine would, a call's {keyId}
 * is the keyId that an earlier result gave.
 */
package com.gardevex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import java.io.File;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BiometricSensor.class)
public class GardevexStart {
    @Test
    public void start() throws Exception {
        DeviceKeyStore.install();
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        PackageInfo own = shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName());
        own.signatures = new Signature[] {new Signature(new byte[] {1})};
        if (System.getProperty("update.downloads") != null) {
            own.applicationInfo.metaData.putString("com.gardevex.update.downloads", System.getProperty("update.downloads"));
        }
        if (System.getProperty("update.apk") != null) {
            PackageInfo release = pm.getPackageArchiveInfo(System.getProperty("update.apk"), 0);
            release.signatures = own.signatures;
            shadowOf(pm).setPackageArchiveInfo(new File(app.getCacheDir(), "update/staged.apk").getPath(), release);
        }
        shadowOf(pm).setCanRequestPackageInstalls(true);
        GardevexActivity activity = Robolectric.buildActivity(GardevexActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        String keyId = "";
        Pattern givenKeyId = Pattern.compile("\"keyId\":\"([^\"]*)\"");
        for (String call : System.getProperty("calls", "").split(";")) {
            call = call.trim().replace("{keyId}", keyId);
            String[] parts = call.split(" ", 2);
            String[] args = parts.length > 1 ? parts[1].split("\\|", -1) : new String[0];
            if (parts[0].equals("sleep")) Thread.sleep(Long.parseLong(args[0]));
            String[] name = parts[0].split("\\.");
            Object target = name[0].equals("activity") ? activity : name[0].equals("sensor") ? BiometricSensor.waiting
                : name.length == 2 ? GardevexActivity.class.getField(name[0]).get(activity) : null;
            for (Method method : target == null ? new Method[0] : target.getClass().getMethods()) {
                if (!method.getName().equals(name[1]) || method.getParameterCount() != args.length) continue;
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    values[i] = types[i] == long.class ? (Object) Long.parseLong(args[i])
                        : types[i] == int.class ? (Object) Integer.parseInt(args[i])
                        : types[i] == boolean.class ? (Object) Boolean.parseBoolean(args[i]) : args[i];
                }
                Object value = method.invoke(target, values);
                System.out.println(call + " -> " + value);
                Matcher given = givenKeyId.matcher(String.valueOf(value));
                if (given.find()) keyId = given.group(1);
                break;
            }
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent opened; (opened = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("opened " + opened.toUri(0));
            }
            Intent started = shadowOf(activity.getApplication()).getNextStartedService();
            if (started != null) {
                Robolectric.buildService(Class.forName(started.getComponent().getClassName())
                    .asSubclass(Service.class), started).create().startCommand(0, 1);
            }
        }
    }
}
