/*
 * Collects a name and an id typed by the user, sends them with the device identifier from
 * Util.getIMEI to the address passed in the launching intent, and shows the server's reply before
 * closing. On Android M and later, onCreate first runs Permissions, which checks nine runtime
 * permissions one at a time and asks for the first missing one. onRequestPermissionsResult calls
 * it again after most grants, and a denial ends the activity. Once all are granted, or at once on
 * older versions, Continue binds the views, shows the identifier and wires the button. Each button
 * tap runs a new FuncInfo task, which shows a progress dialog, performs the request off the main
 * thread and reports through an alert whose OK button sets the activity result and finishes.
 */
package br.com.minetra.outloglogistica;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity holding the form; its fields are filled by Continue and read by the inner FuncInfo
 * task, so they are state shared between the setup path and each send.
 */
public class Funcionario extends Activity {

    private static final String LOG_ID = "Funcionario";

    TextView tvFImei;
    String url; // url para envio dos dados

    // DADOS PARA O ENVIO
    Button btn;
    EditText nome;
    EditText id;

    /**
     * Key of the intent extra that supplies url; a launch without that extra leaves url null.
     */
    private static final String TAG_URL = "url";

    /**
     * Progress dialog of the running FuncInfo task, or null when none is showing; onPreExecute
     * sets it and onPostExecute dismisses and clears it.
     */
    private ProgressDialog pDialog;
    JSONParser jParser = new JSONParser();

    /**
     * Created in Continue and used there and in FuncInfo to obtain the device identifier, so it
     * stays null until Continue has run.
     */
    private Util util;
    SendData sendData;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Request codes passed to ActivityCompat.requestPermissions; onRequestPermissionsResult
     * switches on them, so each must stay distinct and match the permission requested with it.
     */
    private static final int REQUEST_PERMISSION_READ_PHONE_STATE = 1;
    private static final int REQUEST_PERMISSION_ACCESS_FINE_LOCATION = 2;
    private static final int REQUEST_PERMISSION_INTERNET = 3;
    private static final int REQUEST_PERMISSION_RECEIVE_BOOT_COMPLETED = 4;
    private static final int REQUEST_PERMISSION_WAKE_LOCK = 5;
    private static final int REQUEST_PERMISSION_ACCESS_COARSE_LOCATION = 6;
    private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE = 7;
    private static final int REQUEST_PERMISSION_READ_EXTERNAL_STORAGE = 8;
    private static final int REQUEST_PERMISSION_ACCESS_NETWORK_STATE = 9;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.funcionario);
        Log.i(LOG_ID,"Entrou");
        pDialog = null;
        // Runtime permission prompts exist only from API 23 (M); below that, install-time grants
        // apply and setup goes straight to Continue. On M and later, Continue is reached only
        // through Permissions once every check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Permissions();
        } else {
            Continue();
        }
    }

    /**
     * Finishes setup once permissions are in place: creates the helpers, warns when there is no
     * connection, reads the target url from the intent, binds the form views and button, and shows
     * the device identifier.
     */
    void Continue() {
        util = new Util();
        sendData = new SendData(this, 2);
        // The warning dialog does not stop this method; the setup below still runs, and tapping OK
        // finishes the activity with RESULT_OK.
        if (!SendData.hasConnection()){
            // Instanciando AlertDialog e setando sua mensagem
            AlertDialog.Builder dialogo = new AlertDialog.Builder(Funcionario.this);
            TextView txt_titulo = new TextView(Funcionario.this);
            txt_titulo.setText(R.string.app_name);
            txt_titulo.setGravity(Gravity.CENTER_HORIZONTAL);
            txt_titulo.setTextSize(20);
            txt_titulo.setTextColor(Color.WHITE);
            txt_titulo.setBackgroundColor(Color.parseColor("#cd171c"));

            dialogo.setCustomTitle(txt_titulo);
            dialogo.setMessage("Sem Conexão de Dados");
// Setando botao Positivo
            dialogo.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) {
                    // When the activity is embedded in a parent activity, the result is set on the
                    // parent so it reaches the caller; otherwise it is set on this activity.
                    if (getParent() == null) {
                        setResult(RESULT_OK);
                    } else {
                        getParent().setResult(RESULT_OK);
                    }
                    finish();
                }
            });

// Exibindo o dialogo
            AlertDialog alert = dialogo.show();
            // The message view exists only after show() has built the dialog, so it is looked up
            // afterwards to center the text.
            TextView messageText = (TextView) alert.findViewById(android.R.id.message);
            messageText.setGravity(Gravity.CENTER);
            alert.show();
        }

        Intent i = getIntent();
        url = i.getStringExtra(TAG_URL);
        Log.i(LOG_ID, "Parte1");
        nome = findViewById(R.id.func_nome);
        id = findViewById(R.id.func_id);
        btn = findViewById(R.id.btFunc);

        Log.i(LOG_ID, "Parte2");

        // Each tap starts a new FuncInfo because an AsyncTask instance can run only once. Its
        // parameter list is built fresh per instance, so repeated sends do not accumulate fields.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(LOG_ID,"Cancelou");
                new FuncInfo().execute();
            }
        });

        Log.i(LOG_ID,"Parte3");
        // On API 23 and later this is reached only after READ_PHONE_STATE was granted in
        // Permissions, so util.getIMEI runs with that permission in place.
        String imei = util.getIMEI(this);
        Log.i(LOG_ID,"Parte4");
        tvFImei = findViewById(R.id.func_imei);
        tvFImei.setText("IMEI: " + imei);

    }

    /**
     * Handles the answer to a request made in Permissions. Each request asks for a single
     * permission, so only grantResults[0] is checked. An empty array, which the platform returns
     * when the request is interrupted, is treated like a denial. A grant re-runs Permissions so
     * the chain moves on to the next missing permission. A denial shows a toast and finishes the
     * activity. Example: with nothing granted, the first pass asks for fine location under code 2;
     * granting it lands in that case, and the next pass asks for phone state under code 1.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        Log.d(LOG_ID, "onRequestPermissionsResult: " + requestCode);

        // Request codes not listed here match no case and are ignored.
        switch (requestCode) {
            case REQUEST_PERMISSION_READ_PHONE_STATE: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Permissions();

                } else {
                    Toast.makeText(this, "Permission PHONE Denied!", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            }
            case REQUEST_PERMISSION_ACCESS_FINE_LOCATION: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Permissions();
                } else {
                    Toast.makeText(this, "Permission GPS Denied!", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            }
            case REQUEST_PERMISSION_INTERNET: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    Toast.makeText(this, "Permission Internet Denied!", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            }
            case REQUEST_PERMISSION_RECEIVE_BOOT_COMPLETED: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Permissions();

                } else {
                    Toast.makeText(this, "Permission Boot Denied!", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            }
            case REQUEST_PERMISSION_WAKE_LOCK: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Permissions();
                } else {
                    Toast.makeText(this, "Permission Wake Denied!", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            }
            case REQUEST_PERMISSION_ACCESS_COARSE_LOCATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Permissions();
                } else {
                    Toast.makeText(this, "Permission Net Location Denied!", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            }
            case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Permissions();
                } else {
                    Toast.makeText(this, "Permission Write SD Denied!", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            }
            case REQUEST_PERMISSION_READ_EXTERNAL_STORAGE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Permissions();
                } else {
                    Toast.makeText(this, "Permission Read SD Denied!", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            }
            case REQUEST_PERMISSION_ACCESS_NETWORK_STATE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Permissions();
                } else {
                    Toast.makeText(this, "Permission Net State Denied!", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            }
        }
    }

    /**
     * Checks the nine permissions in a fixed order and stops at the first one not granted,
     * returning false. If the platform says a rationale should be shown for that permission,
     * meaning the user refused it before, it asks the user to reinstall and finishes. Otherwise it
     * issues a request whose answer comes back to onRequestPermissionsResult. It calls Continue
     * and returns true only when every check passes. Keeping one request in flight at a time lets
     * the callback resume the chain by calling this method again.
     */
    private boolean Permissions() {
        Log.d(LOG_ID, "Permissions");

        int permissionLocation = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionLocation == PackageManager.PERMISSION_GRANTED) {
            Log.d(LOG_ID, "ACCESS_FINE_LOCATION: " + permissionLocation);
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.ACCESS_FINE_LOCATION)) {
                Toast.makeText(this,
                        "Favor Desinstalar e Instalar Novamente o Aplicativo Liberando os Acessos!",
                        Toast.LENGTH_LONG).show();
                finish();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                        REQUEST_PERMISSION_ACCESS_FINE_LOCATION);

            }
            // Returning here keeps the later checks from running until this permission's result
            // arrives through the callback.
            return false;
        }
        int permissionPhone = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE);
        if (permissionPhone == PackageManager.PERMISSION_GRANTED) {
            Log.d(LOG_ID, "READ_PHONE_STATE: " + permissionPhone);
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                Toast.makeText(this, "Favor Desinstalar e Instalar Novamente o Aplicativo Liberando os Acessos!", Toast.LENGTH_LONG).show();
                finish();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_PERMISSION_READ_PHONE_STATE);

            }
            return false;
        }
        int permissionInternet = ContextCompat.checkSelfPermission(this,
                Manifest.permission.INTERNET);

        if (permissionInternet == PackageManager.PERMISSION_GRANTED) {
            Log.d(LOG_ID, "INTERNET: " + permissionInternet);
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.INTERNET)) {
                Toast.makeText(this,
                        "Favor Desinstalar e Instalar Novamente o Aplicativo Liberando os Acessos!",
                        Toast.LENGTH_LONG).show();
                finish();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.INTERNET },
                        REQUEST_PERMISSION_INTERNET);

            }
            return false;
        }
        // Same pattern as the checks above: a granted permission is only logged, and a missing one
        // ends this pass with false.
        int permissionBoot = ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECEIVE_BOOT_COMPLETED);
        if (permissionBoot == PackageManager.PERMISSION_GRANTED) {
            Log.d(LOG_ID, "RECEIVE_BOOT_COMPLETED: " + permissionBoot);
        } else {
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.RECEIVE_BOOT_COMPLETED)) {
                Toast.makeText(this,
                        "Favor Desinstalar e Instalar Novamente o Aplicativo Liberando os Acessos!",
                        Toast.LENGTH_LONG).show();
                finish();
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { Manifest.permission.RECEIVE_BOOT_COMPLETED },
                        REQUEST_PERMISSION_RECEIVE_BOOT_COMPLETED);

            }
            return false;
        }
        int permissionWake = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WAKE_LOCK);
        if (permissionWake == PackageManager.PERMISSION_GRANTED) {
            Log.d(LOG_ID, "WAKE_LOCK: " + permissionWake);
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WAKE_LOCK)) {
                Toast.makeText(this,
                        "Favor Desinstalar e Instalar Novamente o Aplicativo Liberando os Acessos!",
                        Toast.LENGTH_LONG).show();
                finish();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WAKE_LOCK },
                        REQUEST_PERMISSION_WAKE_LOCK);

            }
            return false;
        }
        int permissionNetLocation = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        if (permissionNetLocation == PackageManager.PERMISSION_GRANTED) {
            Log.d(LOG_ID, "ACCESS_COARSE_LOCATION: " + permissionNetLocation);

        } else {
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                Toast.makeText(this,
                        "Favor Desinstalar e Instalar Novamente o Aplicativo Liberando os Acessos!",
                        Toast.LENGTH_LONG).show();
                finish();
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
                        REQUEST_PERMISSION_ACCESS_COARSE_LOCATION);

            }
            return false;
        }
        int permissionExternal = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionExternal == PackageManager.PERMISSION_GRANTED) {
            Log.d(LOG_ID, "WRITE_EXTERNAL_STORAGE: " + permissionExternal);
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(this,
                        "Favor Desinstalar e Instalar Novamente o Aplicativo Liberando os Acessos!",
                        Toast.LENGTH_LONG).show();
                finish();
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE);

            }
            return false;
        }
        // Second to last in the chain; on a first run each of these checks is usually reached on
        // its own pass after the earlier grants.
        int permissionExtRead = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permissionExtRead == PackageManager.PERMISSION_GRANTED) {
            Log.d(LOG_ID, "READ_EXTERNAL_STORAGE: " + permissionExtRead);
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Toast.makeText(this,
                        "Favor Desinstalar e Instalar Novamente o Aplicativo Liberando os Acessos!",
                        Toast.LENGTH_LONG).show();
                finish();
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                        REQUEST_PERMISSION_READ_EXTERNAL_STORAGE);

            }
            return false;
        }
        int permissionNetState = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_NETWORK_STATE);
        if (permissionNetState == PackageManager.PERMISSION_GRANTED) {
            Log.d(LOG_ID, "ACCESS_NETWORK_STATE: " + permissionNetState);

        } else {
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.ACCESS_NETWORK_STATE)) {
                Toast.makeText(this,
                        "Favor Desinstalar e Instalar Novamente o Aplicativo Liberando os Acessos!",
                        Toast.LENGTH_LONG).show();
                finish();
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { Manifest.permission.ACCESS_NETWORK_STATE },
                        REQUEST_PERMISSION_ACCESS_NETWORK_STATE);

            }
            return false;
        }

        // Reached only when all nine checks above passed. On a first run this happens on the last
        // of several passes driven by onRequestPermissionsResult.
        Continue();

        return true;

    }

    /**
     * Runs one send. onPreExecute on the main thread shows the progress dialog and collects the
     * form values. doInBackground performs the HTTP request and records the outcome in bFail and
     * message. onPostExecute on the main thread reports it. The String type parameters carry
     * nothing: execute is called with no arguments and the result is null.
     */
    class FuncInfo extends AsyncTask<String, String, String> {
        String mDeviceID;
        /**
         * Outcome of the request. It starts false, is written in doInBackground and is read in
         * onPostExecute after AsyncTask hands control back to the main thread.
         */
        boolean bFail = false;
        /**
         * Text for the final dialog: the server's message field, or a fixed note when the reply
         * could not be read as expected.
         */
        String message;

        /**
         * Name-value pairs sent as the request parameters; filled once per task in onPreExecute.
         */
        List<NameValuePair> parames = new ArrayList<NameValuePair>();

        /**
         * Before starting background thread Show Progress Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(LOG_ID,"onPreExecute");
            // The last two arguments make it indeterminate and not cancelable, so the user cannot
            // dismiss it or reach the form while the request runs.
            pDialog = ProgressDialog.show(Funcionario.this, "",
                    "Enviando Informações. Aguarde...", true, false);
            mDeviceID = util.getIMEI(Funcionario.this);
            Log.d(LOG_ID, "onPreExecute "+ mDeviceID);
            //Values that we gonna to send to the webservice
                parames.add(new BasicNameValuePair("IMEI", mDeviceID));
                // The views are read here rather than in doInBackground because Android views may
                // only be touched on the main thread; an empty field is sent as an empty value.
                parames.add(new BasicNameValuePair("nome", nome.getText().toString()));
                parames.add(new BasicNameValuePair("id", id.getText().toString()));
                Log.d(LOG_ID, "parametros: " + parames.toString());

        }

        /**
         * Send data
         */
        protected String doInBackground(String... params) {
            Log.d(LOG_ID,"executando");
            // getting JSON Object
            JSONObject json = null;
            try {
                // Sends IMEI, nome and id as parameters of a GET to the url taken from the
                // launching intent; the parsed reply must carry both success and message.
                json = jParser.makeHttpRequest(url, "GET", parames);
                Log.d(LOG_ID, json.toString());

                // check for success tag
                int success = json.getInt("success");
                message = json.getString("message");
                // Only a success value of exactly 1 counts as a successful send; 0 or any other
                // number sets bFail. Example: for a reply with success 0 and some message text,
                // the message is still read above, so the user sees the server's explanation.
                if (success == 1) {
                    bFail = false;

                } else {
                    bFail = true;
                }

            } catch (JSONException e) {
                // If "success" or "message" is missing or has the wrong type, the send counts as
                // failed and the dialog says that the reply had no message.
                bFail = true;
                message = "Mensagem não identificada";
                e.printStackTrace();
            }
            // The return value is not read; onPostExecute uses the bFail and message fields
            // instead.
            return null;


        }

        /**
         * After completing background task Dismiss the progress dialog
         **/
        protected void onPostExecute(String file_url) {
            // The null check skips dismissal when no dialog is recorded, and clearing the field
            // marks that none is showing any more.
            if (pDialog != null) {
                pDialog.dismiss();
                pDialog = null;
            }
            // A styled TextView replaces the plain dialog title, like the custom title used for
            // the no-connection warning.
            TextView title = new TextView(Funcionario.this);
            title.setText(R.string.app_name);
            title.setBackgroundResource(R.drawable.gradiente);
            title.setPadding(10,  10, 10, 10);
            title.setGravity(Gravity.CENTER);
            title.setTextSize(22);
            title.setTextColor(Color.BLUE);

            // Show an Alert Message
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    Funcionario.this);
            builder.setCustomTitle(title);
            // Shows the text the server sent, both on success and on failure, or the note set in
            // doInBackground when the reply had none. The dialog does not tell the cases apart.
            builder.setMessage(message);
            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // A failed send reports RESULT_CANCELED.
                            if ( getParent() == null ) {
                                setResult(bFail ? Activity.RESULT_CANCELED : Activity.RESULT_OK );
                            } else {
                                getParent().setResult(bFail ? Activity.RESULT_CANCELED : Activity.RESULT_OK);
                            }
                            // The activity closes only after the user confirms the reply, so the
                            // result reaches the caller after the message has been seen.
                            finish();
                        }
                    });
            // Show dialog
            builder.show();

            Log.d(LOG_ID, "onPostExecute");
        }

    }
}
