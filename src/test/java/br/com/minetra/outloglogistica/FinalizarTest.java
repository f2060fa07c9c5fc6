package br.com.minetra.outloglogistica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FinalizarTest {
    private StandInServer server;
    private Application app;
    private LocationManager locations;
    private MainActivity main;
    private Intent opened;

    @Before
    public void setUp() throws Exception {
        app = Host.device();
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.CAMERA");
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Only GPS is enabled, so GPSTracker registers a single provider, and that is the one
        // simulateLocation reaches.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Logs in employee 7 with today's date, matching the owner of the listed orders.
        Host.loggedIn(app, 7).commit();
        server = Host.server();
        // A new process per test: FileProvider keeps the files dir of the process it first saw.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        // The cache is a private static field, hence reflection and the null target.
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The list, then a tap on its row: row 0 is order 71 (attempt 1), row 1 is order 72 (attempt 4, with a tipo). */
    private Finalizar open(int row) throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list loads over HTTP, so the row click waits until both rows are in.
        Host.await(() -> main.getListView().getAdapter() != null && main.getListView().getAdapter().getCount() == 2);
        main.getListView().performItemClick(main.getListView().getAdapter().getView(row, null, main.getListView()), row, row);
        // Kept so the result can later be delivered against this intent.
        opened = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(Finalizar.class, opened).setup().get();
    }

    private void choose(Finalizar finalizar, int spinner, int position) {
        ((Spinner) finalizar.findViewById(spinner)).setSelection(position);
        // Idling the main looper lets the spinner's posted selection callback run before the next
        // step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String send(Finalizar finalizar) {
        // Reset so that a dialog from an earlier step is not read as this click's answer; null
        // means the click raised no dialog.
        ShadowAlertDialog.reset();
        finalizar.findViewById(R.id.signatureSend).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Finalizar's RESULT_OK reaches the list, which reloads and shows the row finished. */
    private void listReloadsShowingFinished(int row) throws Exception {
        shadowOf(main).receiveResult(opened, Activity.RESULT_OK, null);
        Host.await(() -> "Finalizada".equals(((TextView) main.getListView().getAdapter()
                .getView(row, null, main.getListView()).findViewById(R.id.osfechada)).getText().toString()));
    }

    /** The camera writes the picture where EXTRA_OUTPUT says, then answers. */
    private Intent takePhoto(Finalizar finalizar) throws Exception {
        finalizar.findViewById(R.id.Foto).performClick();
        Intent camera = shadowOf(finalizar).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Photos go to the files dir through the FileProvider, named pict_ plus the order number.
        assertEquals("content://br.com.minetra.outloglogistica.provider/files/pict_72.jpg", output.toString());
        // Four bytes, matched later by the size check on the server's copy.
        Files.write(new File(app.getFilesDir(), "pict_72.jpg").toPath(), new byte[] {9, 8, 7, 6});
        return camera;
    }

    private Assinatura signatureScreen(Finalizar finalizar) {
        finalizar.findViewById(R.id.getAssinatura).performClick();
        return Robolectric.buildActivity(Assinatura.class, shadowOf(finalizar).getNextStartedActivity()).setup().get();
    }

    private void sign(Assinatura assinatura) {
        View pad = assinatura.findViewById(R.id.signatureView1);
        // The MOVE and UP events are what mark the pad as touched; a DOWN alone would not.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 90, 20, 0));
    }

    @Test
    public void aCompleteDeliveryIsSentAndTheListShowsItFinished() throws Exception {
        Finalizar finalizar = open(1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-23.5613);
        fix.setLongitude(-46.6565);
        fix.setAccuracy(5f);
        // Delivered to GPSTracker's listener, this fix supplies the latitude and longitude
        // expected in the record.
        shadowOf(locations).simulateLocation(fix);
        shadowOf(finalizar).receiveResult(takePhoto(finalizar), Activity.RESULT_OK, null);
        Assinatura assinatura = signatureScreen(finalizar);
        sign(assinatura);
        assinatura.findViewById(R.id.signatureOK).performClick();
        choose(finalizar, R.id.motivo, 1);
        choose(finalizar, R.id.forma_pagamento, 2);
        ((EditText) finalizar.findViewById(R.id.responsavel)).setText("Marta");
        send(finalizar);

        // Finishing is taken as the sign that the send is over; the checks below expect the server
        // to already hold the record, photo and signature.
        Host.await(finalizar::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(finalizar).getResultCode());
        String record = Files.readString(server.received.resolve("snd_72.txt"));
        // Each field is matched as a fragment of the JSON text, so key order does not matter but
        // every value must be a quoted string; the battery values come from the sticky broadcast
        // in setUp.
        for (String field : new String[] {"\"latitude\":\"-23.5613\"", "\"longitude\":\"-46.6565\"", "\"motivo\":\"1\"",
                "\"forma_pagamento\":\"2\"", "\"responsavel\":\"Marta\"", "\"picture\":\"pict_72.jpg\"",
                "\"signature\":\"sign_72.jpg\"", "\"battery_level\":\"80\"", "\"battery_status\":\"Carregando\"",
                "\"gps_status\":\"Ativo\"", "\"version\":\"2.0.0\"", "\"IMEI\":\"" + Host.DEVICE_ID + "\""}) {
            assertTrue(field + " in " + record, record.contains(field));
        }
        assertEquals(4, Files.readAllBytes(server.received.resolve("pict_72.jpg")).length);
        assertTrue(Files.size(server.received.resolve("sign_72.jpg")) > 0);
        // Only lst_ files may remain, so every uploaded file must have been deleted once the
        // server accepted it.
        assertEquals(0, app.getFilesDir().list((dir, name) -> !name.startsWith("lst_")).length);

        listReloadsShowingFinished(1);
    }

    @Test
    public void theFormIsCheckedInOrderAndTheSituationFollowsTheAttempt() throws Exception {
        // For order 72 on its fourth attempt, motivo positions 0 and 2 are refused, and 5 passes
        // but then requires payment and a responsible person, in that order. For order 71 on its
        // first attempt, payment is hidden, 5 is refused as soon as it is chosen, and 2 is
        // accepted.
        Finalizar fourth = open(1);
        assertEquals("Selecione a Situação da Entrega", send(fourth));
        choose(fourth, R.id.motivo, 2);
        assertEquals("Selecione a Situação da Entrega", send(fourth));
        choose(fourth, R.id.motivo, 5);
        assertEquals("Obrigatório indicar a forma de pagamento", send(fourth));
        choose(fourth, R.id.forma_pagamento, 1);
        assertEquals("Obrigatório indicar o Responsável", send(fourth));

        Finalizar first = open(0);
        assertEquals(View.GONE, first.findViewById(R.id.forma_pagamento).getVisibility());
        choose(first, R.id.motivo, 5);
        assertEquals("Situação não Permitida para tentativa inferior a 4",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        choose(first, R.id.motivo, 2);
        assertEquals("Obrigatório indicar o Responsável", send(first));
    }

    @Test
    public void withNoFixItAsksAndWithNoConnectionTheRecordWaits() throws Exception {
        // With no active network and no simulated fix, the missing location is confirmed through
        // the dialog. The record then stays in the files dir with network type OFF and never
        // reaches the server, while the screen still returns RESULT_OK.
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        Finalizar finalizar = open(0);
        choose(finalizar, R.id.motivo, 1);
        ((EditText) finalizar.findViewById(R.id.responsavel)).setText("Marta");
        assertEquals("Sem informação de localizaçao\nEnvia Dados mesmo assim?", send(finalizar));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.await(finalizar::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(finalizar).getResultCode());
        assertTrue(Files.readString(new File(app.getFilesDir(), "snd_71.txt").toPath()).contains("\"network_type\":\"OFF\""));
        assertFalse(server.finished.contains("71"));
        listReloadsShowingFinished(0);
    }

    @Test
    public void aPhotoIsNamedAndACancelledOneRemoved() throws Exception {
        Finalizar finalizar = open(1);
        Intent camera = takePhoto(finalizar);
        shadowOf(finalizar).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals("Foto Alta: pict_72.jpg", text(finalizar, R.id.lblPhoto));

        // A cancelled capture deletes the file the camera wrote and resets the label.
        camera = takePhoto(finalizar);
        shadowOf(finalizar).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertFalse(new File(app.getFilesDir(), "pict_72.jpg").exists());
        assertEquals("Foto: ", text(finalizar, R.id.lblPhoto));
    }

    @Test
    public void aDrawnSignatureIsSavedAndAnEmptyOneRefused() throws Exception {
        // An untouched pad is refused and keeps its screen open, and a drawn one is saved as
        // sign_72.jpg. Clearing a redrawn pad deletes that file and resets the shared touched
        // flag.
        Finalizar finalizar = open(1);
        Assinatura empty = signatureScreen(finalizar);
        empty.findViewById(R.id.signatureOK).performClick();
        assertEquals("Não Identificamos Assinatura", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(empty.isFinishing());
        empty.findViewById(R.id.signatureCancel).performClick();
        assertTrue(empty.isFinishing());

        Assinatura assinatura = signatureScreen(finalizar);
        sign(assinatura);
        assinatura.findViewById(R.id.signatureOK).performClick();
        assertTrue(assinatura.isFinishing());
        assertTrue(new File(app.getFilesDir(), "sign_72.jpg").length() > 0);
        assertEquals("Assinatura: sign_72.jpg", text(finalizar, R.id.lblAssinatura));

        Assinatura again = signatureScreen(finalizar);
        sign(again);
        again.findViewById(R.id.signatureClear).performClick();
        assertFalse(new File(app.getFilesDir(), "sign_72.jpg").exists());
        assertFalse(Signature.hasTouch());
    }

    @Test
    public void clearCancelAndBackEmptyTheForm() throws Exception {
        // ClearAll empties the fields and deletes the photo and signature without closing, and
        // back also deletes them and closes. The cancel button closes with RESULT_CANCELED and
        // leaves no location listener registered.
        Finalizar finalizar = open(1);
        File photo = new File(app.getFilesDir(), "pict_72.jpg");
        File signature = new File(app.getFilesDir(), "sign_72.jpg");
        photo.createNewFile();
        signature.createNewFile();
        ((EditText) finalizar.findViewById(R.id.responsavel)).setText("Marta");
        finalizar.findViewById(R.id.ClearAll).performClick();
        assertEquals("", text(finalizar, R.id.responsavel));
        assertFalse(photo.exists() || signature.exists());
        assertFalse(finalizar.isFinishing());

        photo.createNewFile();
        finalizar.onBackPressed();
        assertFalse(photo.exists());
        assertTrue(finalizar.isFinishing());

        Finalizar cancelled = open(1);
        cancelled.findViewById(R.id.signatureCancel).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        // An empty listener list means GPSTracker's updates were removed when the screen closed.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }
}
