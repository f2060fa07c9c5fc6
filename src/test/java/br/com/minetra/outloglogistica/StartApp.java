package br.com.minetra.outloglogistica;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

/**
 * The start command of the README, not a test: starts the stand-in server with the sample data of
 * stubs/data, opens LoginActivity under Robolectric, does the device's part (Allow to each
 * permission, a device id) and prints what the login screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        int port = Uri.parse(Host.device().getString(R.string.app_url)).getPort();
        StandInServer server = new StandInServer(port, Files.readAllLines(Path.of("stubs/data/funcionarios.txt")),
                Files.readAllLines(Path.of("stubs/data/ordens.txt")), Files.createTempDirectory("received"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Host.allowAll(login);
        System.out.println("Servidor: http://localhost:" + port + "\nTela de login:");
        print(login.findViewById(R.id.login_form));
        server.stop();
    }

    private static void print(View view) {
        if (view instanceof EditText) {
            System.out.println("  [" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
        } else if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
