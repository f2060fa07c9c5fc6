package br.com.minetra.outloglogistica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FuncionarioTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        Host.device();
        server = Host.server();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Funcionario open() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), Funcionario.class)
                .putExtra("url", RuntimeEnvironment.getApplication().getString(R.string.app_url));
        Funcionario screen = Robolectric.buildActivity(Funcionario.class, start).setup().get();
        // Grants each runtime permission request in turn, so the screen can read the device id it
        // shows.
        Host.allowAll(screen);
        return screen;
    }

    @Test
    public void theDevicesEmployeeIsRegistered() throws Exception {
        Funcionario screen = open();
        assertEquals("IMEI: " + Host.DEVICE_ID, ((TextView) screen.findViewById(R.id.func_imei)).getText().toString());
        ((EditText) screen.findViewById(R.id.func_nome)).setText("Paulo Dias");
        ((EditText) screen.findViewById(R.id.func_id)).setText("8");
        screen.findViewById(R.id.btFunc).performClick();
        // The progress dialog stays the latest one while the request runs, and the wait ends when
        // another dialog replaces it.
        Host.await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Aparelho registrado para Paulo Dias", shadowOf(dialog).getMessage().toString());
        // The server stores the entered code under the device id.
        assertEquals("8", server.devices.get(Host.DEVICE_ID));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The looper is idled so that work posted by the button click runs before the finish
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withNoConnectionItSaysSo() {
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no network, the message is already showing right after the screen opens.
        shadowOf(network).setActiveNetworkInfo(null);
        Funcionario screen = open();
        assertEquals("Sem Conexão de Dados", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
