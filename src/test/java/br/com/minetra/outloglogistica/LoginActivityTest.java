/*
 * Robolectric tests of LoginActivity against the StandInServer from Host.server(), which setUp
 * gets before each test and tearDown stops after it. Each test opens the activity through open(),
 * drives the login form, and checks the result in three places: the dialog or toast shown, the
 * "Outlog Logística" preferences, and the server's sessions map. dialogAfterLogin fills the
 * fields, clicks the button and returns the newest alert's message. Tests that expect no request
 * pair it with a short sleep and a check that sessions is still empty.
 */
package br.com.minetra.outloglogistica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private StandInServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Same preferences file the activity writes, so reading it here shows what a login saved
        // or cleared.
        prefs = Host.device().getSharedPreferences("Outlog Logística", Context.MODE_PRIVATE);
        server = Host.server();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private LoginActivity open() {
        // setup() runs create, start and resume, so the permission request and any saved-login
        // redirect have already happened when the activity is returned.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Host.allowAll(login);
        return login;
    }

    private String dialogAfterLogin(LoginActivity login, String code, String password) throws Exception {
        ((EditText) login.findViewById(R.id.idfunc)).setText(code);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.autenticate).performClick();
        // Waits for a dialog to exist before reading it, because the login answer arrives off the
        // main thread.
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void grantedPermissionsShowTheFormAndADenialCloses() {
        LoginActivity login = open();
        assertEquals("ID: " + Host.DEVICE_ID, ((TextView) login.findViewById(R.id.func_imei)).getText().toString());
        assertEquals("Versão: 2.0.0", ((TextView) login.findViewById(R.id.version)).getText().toString());

        // Built without Host.allowAll, so the test itself can feed the denied result for request
        // code 2.
        LoginActivity denied = Robolectric.buildActivity(LoginActivity.class).setup().get();
        denied.onRequestPermissionsResult(2, new String[] {"android.permission.ACCESS_FINE_LOCATION"},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Permission GPS Denied!", ShadowToast.getTextOfLatestToast());
        assertTrue(denied.isFinishing());
    }

    @Test
    public void goodLoginSavesItAndOpensTheList() throws Exception {
        LoginActivity login = open();
        ((EditText) login.findViewById(R.id.idfunc)).setText("7");
        ((EditText) login.findViewById(R.id.password)).setText("segredo7");
        login.findViewById(R.id.autenticate).performClick();
        // A good login shows no dialog, so the test waits for the activity to finish instead.
        Host.await(login::isFinishing);

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The code, name and MAPS flag come from the server's answer for employee 7.
        assertEquals(7, prefs.getInt("Func_code", 0));
        assertEquals("Rita Alves", prefs.getString("Name", ""));
        assertEquals(1, prefs.getInt("MAPS", 0));
        // The server answers with its own Host header plus request path, so the saved URL ends
        // with the path the app posted to.
        assertTrue(prefs.getString("URL", "").endsWith("/outlog"));
        // The sessions key is the device id sent as IMEI, and only one session exists.
        assertEquals(Host.DEVICE_ID, server.sessions.keySet().iterator().next());
    }

    @Test
    public void anEmptyCodeSendsNothing() throws Exception {
        LoginActivity login = open();
        assertEquals(login.getString(R.string.error_field_required), dialogAfterLogin(login, "", "segredo7"));
        // Gives a wrongly sent request time to reach the server before checking that no session
        // was opened.
        Thread.sleep(300);
        assertTrue(server.sessions.isEmpty());
    }

    @Test
    public void aShortPasswordSendsNothing() throws Exception {
        LoginActivity login = open();
        assertEquals(login.getString(R.string.error_invalid_password), dialogAfterLogin(login, "7", "1234"));
        Thread.sleep(300);
        assertTrue(server.sessions.isEmpty());
        assertFalse(login.isFinishing());
    }

    @Test
    public void inactiveEmployeeIsToldAndTheLoginCleared() throws Exception {
        // Seeds a stale login so clearing can be seen. The test relies on -1 not counting as a
        // saved login, since the form must still appear.
        prefs.edit().putInt("Func_code", -1).putString("Name", "antigo").commit();
        LoginActivity login = open();
        assertEquals("Funcionário inativo", dialogAfterLogin(login, "9", "segredo9"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.await(login::isFinishing);
        assertTrue(login.isFinishing());
        // The getters default to -1 and null, so reading 0 and "" proves the values were written
        // back rather than removed.
        assertEquals(0, prefs.getInt("Func_code", -1));
        assertEquals("", prefs.getString("Name", null));
    }

    @Test
    public void noServerIsAConnectionFailure() throws Exception {
        // Stopped before the click, so the request is refused and the connection-failure message
        // is expected.
        server.stop();
        LoginActivity login = open();
        assertEquals("Falha na Conexão", dialogAfterLogin(login, "7", "segredo7"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void savedLoginSkipsTheForm() {
        // A saved code of 7 makes the activity start MainActivity and finish without showing the
        // form.
        prefs.edit().putInt("Func_code", 7).commit();
        LoginActivity login = open();
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }
}
