/*
 * Robolectric tests of MainActivity, the service-order list, against the StandInServer from
 * Host.server(). setUp logs in employee 7 with maps on, and tests call login() again to switch
 * employee before the next open or reload. loaded(n) opens the activity and waits until the list
 * adapter holds n rows. row() builds a row view so its TextViews can be read, and click() presses
 * a dialog button and idles the main looper so its handler's work runs before the next assertion.
 * Files in the app's files dir (lst_ caches and snd_, pict_ and sign_ uploads) and the server's
 * finished, sessions and received fields are prepared or checked around the screen.
 */
package br.com.minetra.outloglogistica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private StandInServer server;
    private SharedPreferences prefs;
    private Application app;
    private File filesDir;

    @Before
    public void setUp() throws Exception {
        app = Host.device();
        filesDir = app.getFilesDir();
        prefs = app.getSharedPreferences("Outlog Logística", Context.MODE_PRIVATE);
        login(7, 1);
        server = Host.server();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void login(int code, int maps) {
        // commit() writes synchronously, so an activity opened right after reads the new code and
        // MAPS flag.
        Host.loggedIn(app, code).putInt("MAPS", maps).commit();
    }

    private MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private MainActivity loaded(int rows) throws Exception {
        MainActivity main = open();
        // Checks the count as well as the adapter, since an adapter from an earlier answer can
        // exist with another size.
        Host.await(() -> main.getListView().getAdapter() != null && main.getListView().getAdapter().getCount() == rows);
        return main;
    }

    private View row(MainActivity main, int position) {
        // A null convertView makes the adapter inflate a fresh row for that position, even one not
        // laid out on screen.
        return main.getListView().getAdapter().getView(position, null, main.getListView());
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs everything the click posted to the main thread, such as follow-up dialogs or list
        // updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void todaysListShowsHeaderRowsAndIsCached() throws Exception {
        // An old daily cache. After today's list is cached, only today's lst_ file is expected to
        // remain.
        File old = new File(filesDir, "lst_20200101.txt");
        old.createNewFile();
        MainActivity main = loaded(2);
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        assertEquals("Rita Alves", text(main.getWindow().getDecorView(), R.id.txtFuncionario));
        // Header format is date, two spaces, dash, two spaces, then the row count, for example
        // "05/03/2024  -  2 itens".
        assertEquals(today + "  -  2 itens", text(main.getWindow().getDecorView(), R.id.txtData));
        // Position 1 is the second of employee 7's two orders today. The row-click test shows its
        // osid is "72".
        View first = row(main, 1);
        assertEquals("Casa Lima", text(first, R.id.os));
        assertEquals("Rua B, 2", text(first, R.id.cliente));
        assertEquals("09:30", text(first, R.id.oshora));
        // The server's "fechado" field is the order's tipo unless the order is in finished.
        assertEquals("Cobrar 50,00", text(first, R.id.osfechada));
        assertEquals("4", text(first, R.id.tentativa));
        assertTrue(new File(filesDir, "lst_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".txt").isFile());
        assertFalse(old.exists());
    }

    @Test
    public void serverMessagesEmptyTheListAndAnInactiveEmployeeCloses() throws Exception {
        // After a list loads for 7, the preferences switch employee and the reload button asks
        // again. For 8 the server answers that there is no order today, and for 99 that the
        // employee is not found.
        for (int code : new int[] {8, 99}) {
            login(7, 1);
            MainActivity main = loaded(2);
            login(code, 1);
            main.findViewById(R.id.btLoad).performClick();
            Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(code == 8 ? "Nenhuma ordem de serviço em " + new SimpleDateFormat("dd/MM/yyyy").format(new Date())
                    : "Funcionário não encontrado", shadowOf(dialog).getMessage().toString());
            click(dialog, AlertDialog.BUTTON_POSITIVE);
            // Confirming the message must leave the list with zero rows.
            assertEquals(0, main.getListView().getAdapter().getCount());
            // Clears the recorded dialogs so the next pass waits for its own dialog rather than
            // this one.
            ShadowAlertDialog.reset();
        }
        // Employee 9 fails the server's active check, so opening the list is expected to finish
        // the activity.
        login(9, 0);
        MainActivity main = open();
        Host.await(main::isFinishing);
    }

    @Test
    public void pendingAndByDateShowTheServersAnswer() throws Exception {
        // With 71 finished, the full list still has two rows, but PEND drops 71, leaving one row,
        // Casa Lima.
        server.finished.add("71");
        MainActivity main = loaded(2);
        main.findViewById(R.id.btPend).performClick();
        Host.await(() -> main.getListView().getAdapter().getCount() == 1);
        assertEquals("Casa Lima", text(row(main, 0), R.id.os));

        main.findViewById(R.id.btPer).performClick();
        // The date button shows a DatePickerDialog, which is set to two days ago and confirmed.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -2);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        click(picker, DatePickerDialog.BUTTON_POSITIVE);
        // Waits on the row text rather than the count, which was already 1 from the pending list.
        // The server reads DATE only for PEND requests.
        Host.await(() -> text(row(main, 0), R.id.os).equals("Mercadinho Luz"));
        assertEquals(1, main.getListView().getAdapter().getCount());
        assertTrue(text(main.getWindow().getDecorView(), R.id.txtData)
                .startsWith(new SimpleDateFormat("dd/MM/yyyy").format(day.getTime())));
    }

    @Test
    public void mapButtonOnlyWithMapsAndItOpensTheRoute() throws Exception {
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        // Registers an activity that takes https VIEW intents, so such an intent resolves on the
        // test device.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, filter);

        MainActivity main = loaded(2);
        main.findViewById(R.id.btMap).performClick();
        Intent route = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        // The server's URI joins each order's address, URL-encoded, so "Rua A, 1" becomes
        // "Rua+A%2C+1".
        assertEquals("https://www.google.com/maps/dir/Rua+A%2C+1/Rua+B%2C+2", route.getDataString());

        // With MAPS 0 the map button must be hidden as soon as the activity opens.
        login(7, 0);
        assertEquals(View.GONE, open().findViewById(R.id.btMap).getVisibility());
    }

    @Test
    public void logoutDisconnectsAndClearsTheLogin() throws Exception {
        // Seeds a session so the disconnect's removal can be seen.
        server.sessions.put(Host.DEVICE_ID, "7");
        MainActivity main = loaded(2);
        main.findViewById(R.id.btLogout).performClick();
        assertTrue(main.isFinishing());
        assertEquals(0, prefs.getInt("Func_code", -1));
        // The activity finishes at once, and the disconnect reaches the server afterwards, hence
        // the wait.
        Host.await(server.sessions::isEmpty);

        login(7, 1);
        // Keeps the controller so the activity can be destroyed at the end.
        ActivityController<MainActivity> closing = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity other = closing.get();
        Host.await(() -> other.getListView().getAdapter() != null);
        // Advances main-looper time by 61 seconds so delayed work posted at open runs before
        // closing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        other.findViewById(R.id.btClose).performClick();
        assertTrue(other.isFinishing());
        closing.destroy();
        // After destroy, the wake lock last created must no longer be held.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void pendingFilesAreOfferedSentAndRemoved() throws Exception {
        Files.writeString(new File(filesDir, "snd_71.txt").toPath(), "{\"JSON\":\"1\",\"save\":\"71\",\"responsavel\":\"Ana\"}");
        // Order 999 is unknown to the server, so its record is expected to be refused and kept.
        Files.writeString(new File(filesDir, "snd_999.txt").toPath(), "{\"JSON\":\"1\",\"save\":\"999\"}");
        Files.write(new File(filesDir, "pict_71.jpg").toPath(), new byte[] {1, 2, 3});
        Files.write(new File(filesDir, "sign_71.jpg").toPath(), new byte[] {4, 5});

        MainActivity later = open();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // All four pending files are counted in the offer.
        assertEquals("Envia 4 Arquivos Pendentes?", shadowOf(offer).getMessage().toString());
        click(offer, AlertDialog.BUTTON_NEGATIVE);
        Host.await(() -> later.getListView().getAdapter() != null && later.getListView().getAdapter().getCount() == 2);
        // Declining keeps all four files. The filter skips the lst_ cache that the load writes.
        assertEquals(4, filesDir.list((dir, name) -> !name.startsWith("lst_")).length);

        MainActivity main = open();
        // Accepting sends the files. The server then marks 71 finished, so row 0 shows
        // "Finalizada".
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Host.await(() -> main.getListView().getAdapter() != null && main.getListView().getAdapter().getCount() == 2);
        assertEquals("Finalizada", text(row(main, 0), R.id.osfechada));
        assertFalse(new File(filesDir, "snd_71.txt").exists());
        assertFalse(new File(filesDir, "pict_71.jpg").exists());
        assertFalse(new File(filesDir, "sign_71.jpg").exists());
        assertTrue(new File(filesDir, "snd_999.txt").exists());
        // The photo arrives with its three bytes, and the saved record keeps the responsavel field
        // sent.
        assertEquals(3, Files.readAllBytes(server.received.resolve("pict_71.jpg")).length);
        assertTrue(Files.readString(server.received.resolve("snd_71.txt")).contains("\"responsavel\":\"Ana\""));
    }

    @Test
    public void aRowOpensFinalizarUnlessItIsFinished() throws Exception {
        server.finished.add("71");
        MainActivity main = loaded(2);
        // Clicks position 1 (order 72). The started intent carries the row's fields, which
        // Finalizar then shows.
        main.getListView().performItemClick(row(main, 1), 1, 1);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Finalizar.class.getName(), open.getComponent().getClassName());
        Finalizar finalizar = Robolectric.buildActivity(Finalizar.class, open).setup().get();
        assertEquals("Casa Lima", ((TextView) finalizar.findViewById(R.id.cliente)).getText().toString());
        assertEquals("Rua B, 2", ((TextView) finalizar.findViewById(R.id.endereco)).getText().toString());
        assertEquals("Cobrar 50,00", ((TextView) finalizar.findViewById(R.id.tipo)).getText().toString());
        assertEquals("72", open.getStringExtra("osid"));
        assertEquals("4", open.getStringExtra("tentativa"));

        // Order 71 is finished, so clicking it shows the finished message. The Finalizar intent
        // was already taken above, so null means nothing new was started.
        main.getListView().performItemClick(row(main, 0), 0, 0);
        assertEquals("Serviço Já Concluido", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
