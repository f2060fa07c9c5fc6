/*
 * Captures a signature drawn on a Signature view and saves it as a JPEG in the app's internal
 * files directory, under a name built from the "os" intent extra. The confirm button saves the
 * file, passes its name to Finalizar, and closes the screen with RESULT_OK. The clear button wipes
 * the view, deletes the saved file and resets the label. The cancel button closes without setting
 * a result. The saved file name lives in static signName, so every instance shares it.
 */
package br.com.minetra.outloglogistica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@SuppressWarnings("deprecation")
public class Assinatura extends Activity {
    private static final String TAG_OS = "os";
    /**
     * Holds the name of the last saved file. It is set only after a successful write and reset to
     * "" whenever the signature is cleared.
     */
    private static String signName;
    private static String dir;
    String os;
    TextView sign;
    Signature signature;
    Button btnSignature;
    Button btnClearSign;
    Button btnCancel;

    /**
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * evento da activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.assinatura);

        Intent callerIntent = getIntent();
        // This value forms the file name, so os "123" gives "sign_123.jpg". A missing extra yields
        // "sign_null.jpg" through string concatenation.
        os = callerIntent.getStringExtra(TAG_OS);

        dir = getString(R.string.app_dir);

        sign = (TextView) findViewById(R.id.lblSign);
        sign.setText("Assinatura:");

        signature = (Signature) findViewById(R.id.signatureView1);

        btnSignature = (Button) findViewById(R.id.signatureOK);
        btnSignature.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The screen closes only on a successful save. A failed save or a missing
                // signature keeps it open for another try.
                boolean signOk = saveSignature(v);

                if (signOk) {
                    // The name is handed over before finish() so the caller can read it once this
                    // screen returns RESULT_OK.
                    Finalizar.setSign(signName);
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });

        btnClearSign = (Button) findViewById(R.id.signatureClear);
        btnClearSign.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                signature.clearSignature();
                try {
                    // The IOException is only printed, and the view stays cleared even if deletion
                    // fails. deleteSignature already resets signName and the label, and the lines
                    // below then set the label to its text without the trailing space.
                    deleteSignature();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                signName = "";
                sign.setText("Assinatura:");

                Log.i("Assinatura", "Limpou Assinatura");
            }
        });

        btnCancel = (Button) findViewById(R.id.signatureCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Salva a imagem em memória do tablet
     *
     * @param view - view clicada
     * @return boolean
     */
    public boolean saveSignature(View view) {

        // When Signature.hasTouch() is false, nothing is written and a dialog is shown instead.
        if (Signature.hasTouch()) {
            Bitmap btm = signature.getImage();
            String path = getFilesDir().toString();
            String name = "sign_" + os + ".jpg";
            Log.i("Assinatura", "name: " + name);
            OutputStream fOut = null;
            File file = new File(path, name);
            // Removes any earlier signature for the same os so the new image replaces it.
            file.delete();

            try {
                file.createNewFile();
                fOut = new FileOutputStream(file);

                btm.compress(Bitmap.CompressFormat.JPEG, 90, fOut);

                fOut.close();
                // Recording the name after close() means a failed write never leaves a stale name
                // in signName.
                signName = name;
                sign.setText("Assinatura: " + signName);
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A write exception caught above falls through to false, and the screen stays open.
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            TextView title = new TextView(this);
            title.setText(R.string.app_name);
            title.setGravity(Gravity.CENTER_HORIZONTAL);
            title.setTextSize(20);
            title.setTextColor(Color.WHITE);
            title.setBackgroundColor(Color.parseColor("#cd171c"));

            builder.setCustomTitle(title);
            builder.setMessage("Não Identificamos Assinatura");
            // The listener is empty, so OK only dismisses the dialog.
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();
        }

        return false;
    }

    /**
     * Apaga a assinatura da memória do tablet
     *
     * @return File
     */
    private File deleteSignature() throws IOException {
        // The path and name must match those built in saveSignature, or clearing would miss the
        // saved file.
        String path = getFilesDir().toString();
        String name = "sign_" + os + ".jpg";
        File file = new File(path, name);
        signName = "";
        sign.setText("Assinatura: ");

        // The result of delete() is ignored, so the File is returned whether or not it existed.
        file.delete();

        return file;
    }
}
