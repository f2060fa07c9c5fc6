package br.com.minetra.outloglogistica;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import server.StandInServer;

/** Does the device's part under Robolectric, and starts the stand-in server at app_url's port. */
final class Host {
    static final String DEVICE_ID = "a1b2c3d4e5f60718";
    static final List<String> EMPLOYEES = List.of("7;segredo7;Rita Alves;1;1", "8;segredo8;Paulo Dias;1;0",
            "9;segredo9;Vera Nunes;0;0");
    static final List<String> ORDERS = List.of("71;7;0;1;Bazar Sol;Rua A, 1;08:00;",
            "72;7;0;4;Casa Lima;Rua B, 2;09:30;Cobrar 50,00", "73;7;-2;2;Mercadinho Luz;Rua C, 3;14:00;");

    private Host() {
    }

    /** What the installer and the device give every app: its normal permissions and a device id. */
    static Application device() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.RECEIVE_BOOT_COMPLETED,
                Manifest.permission.WAKE_LOCK, Manifest.permission.ACCESS_NETWORK_STATE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        return app;
    }

    /** What a login today leaves in the preferences for the employee; commit() is the caller's. */
    static SharedPreferences.Editor loggedIn(Application app, int code) {
        return app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE).edit().putInt("Func_code", code)
                .putInt("Logged", Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date())));
    }

    static StandInServer server() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int port = Uri.parse(app.getString(R.string.app_url)).getPort();
        return new StandInServer(port, EMPLOYEES, ORDERS, Files.createTempDirectory("received"));
    }

    /** Answers "Allow" to each permission that the activity asks, in turn, as the system hands it back. */
    static void allowAll(Activity activity) {
        ShadowActivity.PermissionsRequest request;
        while ((request = shadowOf(activity).getLastRequestedPermission()) != null
                && activity.checkSelfPermission(request.requestedPermissions[0]) != PackageManager.PERMISSION_GRANTED) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                            new int[] {PackageManager.PERMISSION_GRANTED}));
        }
    }

    /** Lets the main looper run until the condition holds, as HTTP answers arrive on it. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }
}
