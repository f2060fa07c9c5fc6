/*
 * Collects the closing details of a delivery, namely its situation, payment method, responsible
 * person, notes, a photo and a signature, and writes them with location and device status as JSON
 * to a file before starting SendData. onCreate reads the order details from intent extras and
 * wires every button. Photo and signature results come back through onActivityResult, and their
 * file names sit in static fields that setJSON reads later. Sending requires a situation, a
 * payment method when a type is shown, and a responsible name. It also needs a GPS fix or
 * last-known position unless the user confirms sending without one. Load and the cancel button
 * stop the tracker and close the screen with a result.
 */
package br.com.minetra.outloglogistica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance fields hold the views and the order data from the intent. Selection and file-name state
 * is static, so it is shared across instances and reset in each onCreate.
 */
public class Finalizar extends Activity {

    /**
     * Set in onCreate from the API level so that exactly one is true. That choice decides whether
     * the full-size Foto button or the thumbnail Thumb button stays visible.
     */
    private static boolean bPhotoLarge, bPhotoThumb;
    private static final String LOG_ID = "Finalizar";

    private Util util;
    private Files files;
    private SendData sendData;
    private String os;
    private String cliente;
    private String dir;
    private String url;
    /**
     * Names of the captured signature and photo files inside getFilesDir(), or empty when there is
     * none. setJSON sends them as signature and picture.
     */
    private static String _sign_name = "";
    private static String _pict_name = "";
    private static String _location = "";
    /**
     * Selected spinner positions, where 0 means no choice. The send button refuses _motivo 0, and
     * refuses _forma_pagamento 0 while a type is shown.
     */
    private static int _motivo;
    private static int _forma_pagamento;
    private Spinner spinner;
    private Spinner forma_pagamento;
    private TextView pict,tvCliente,tvEndereco,tvTipo;
    /**
     * Static so the static setSign and setLoc can reach them. They point at the views of the most
     * recently created instance.
     */
    static private TextView sign,txtGPS;
    private EditText resp;
    private EditText obs;
    private CheckBox sem_material;
    /**
     * Order id from the intent. It names every file this screen touches: pict_<osid>.jpg,
     * sign_<osid>.jpg and snd_<osid>.txt.
     */
    private String osid;
    /**
     * Attempt number kept as text. The situation spinner parses it with Integer.parseInt on every
     * change, so it must be numeric.
     */
    private String tentativa;
    private String _tipo;
    private String baseColor;

    // Location tracker
    private GPSTracker gps = null;

    private Button btnCancel, btnSend, btnClearAll,btnGetSignature,btnFoto,btnThumb;

    // Intent extra keys
    private static final String TAG_OS        = "os";
    private static final String TAG_CLIENTE   = "cliente";
    private static final String TAG_TIPO      = "tipo";
    private static final String TAG_HORA      = "hora";
    private static final String TAG_DIR       = "dir";
    private static final String TAG_OSID      = "osid";
    private static final String TAG_TENTATIVA = "tentativa";
    private static final String TAG_URL       = "url";

    private String _mDeviceID;

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int TAKE_PHOTO_LARGE       = 99998;
    private static final int TAKE_PHOTO_THUMB       = 99995;

    private static final int ASSINATURA             = 99997;

    /**
     * Records the signature file name and shows it. Precondition: onCreate has already bound sign,
     * because it is used without a null check.
     */
    static public void setSign(String sSign) {
        _sign_name = sSign;
        sign.setText("Assinatura: " + _sign_name);
    }

    /**
     * Does nothing until onCreate has bound txtGPS.
     */
    static public void setLoc(String s) {
        if(txtGPS != null) {
            txtGPS.setText(s);
        }
    }

    /**
     * Display names of all gallery images, captured just before a full-size capture starts.
     * ClearPhoto treats any name missing from this list as the image the capture added.
     */
    public ArrayList<String> GalleryList = new ArrayList<String>();

    /**
     * A failed full-size photo deletes its prepared file, and a successful one goes to ClearPhoto.
     * A failed signature clears its name. The thumbnail test sits in the else of the signature
     * test, so it runs for the other request codes but acts only on TAKE_PHOTO_THUMB.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(LOG_ID, "onActivityResult "+requestCode+" resultado: " + resultCode);

        if (requestCode == TAKE_PHOTO_LARGE) {
            if (resultCode != RESULT_OK) {
                try {
                    deleteImageFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                _pict_name = "";
            } else {
                // The camera wrote into pict_<osid>.jpg through the URI from createImageFile, and
                // _pict_name still holds that name.
                String sDir = getFilesDir().toString();
                File file  = new File(sDir,_pict_name);
                ClearPhoto(file);
                pict.setText("Foto Alta: " + _pict_name);
                Log.d(LOG_ID,"foto " + _pict_name);
            }
        }
        // Only failure is handled in this branch; the name itself is recorded through setSign.
        if (requestCode == ASSINATURA) {
            if (resultCode != RESULT_OK) {
                _sign_name = "";
                sign.setText("Assinatura: ");
            }
        }

        else  {
        if (requestCode == TAKE_PHOTO_THUMB) {
           if (resultCode == RESULT_OK) {
                // Without EXTRA_OUTPUT the camera returns a small bitmap in the "data" extra. It
                // is saved under the same pict_<osid>.jpg name the full-size path uses, replacing
                // any earlier file.
                Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                String sDir = getFilesDir().toString();
                String arquivo = "pict_" + osid + ".jpg";
                File file = new File(sDir, arquivo);
                file.delete();
                try {
                    file.createNewFile();
                    try {
                        FileOutputStream fout = new FileOutputStream(file);
                        // JPEG at quality 90; _pict_name is set only after compress and close
                        // return without throwing.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fout);
                        fout.close();
                        _pict_name = arquivo;
                        pict.setText("Foto Baixa: " + _pict_name);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (resultCode == RESULT_CANCELED) {
               //sem imagem
            } else {
               AlertDialog.Builder alert = new AlertDialog.Builder(this);
               TextView tvAlert = new TextView(this);
               tvAlert.setText(R.string.app_name);
               tvAlert.setGravity(Gravity.CENTER_HORIZONTAL);
               tvAlert.setTextSize(20);
               tvAlert.setTextColor(Color.WHITE);
               tvAlert.setBackgroundColor(Color.parseColor("#cd171c"));
               alert.setCustomTitle(tvAlert);
               alert.setMessage("Falha na Captura da Imagem");
               // The only button just dismisses the alert.
               alert.setPositiveButton("Sim", new DialogInterface.OnClickListener()
                   {
                   public void onClick(DialogInterface dialog, int qual) {
                       }
                   });
               alert.show();
            }
        }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Copies the first new gallery image over CurrentFile when it is larger, then removes it from the gallery
    private boolean ClearPhoto(File CurrentFile) {

        // The column order here fixes the cursor indexes used below: 0 is the size, 1 the display
        // name, 2 the file path and 3 the id.
        String strFoto[]  = {android.provider.MediaStore.Images.Media.SIZE, android.provider.MediaStore.Images.Media.DISPLAY_NAME, android.provider.MediaStore.Images.Media.DATA, android.provider.MediaStore.Images.Media._ID};
        Cursor cursorMax  = null;
        Uri   MediaImages = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        if (CurrentFile != null)
           {
            // An empty CurrentFile skips the query, so nothing is copied or deleted.
            if (MediaImages != null && CurrentFile.length() > 0) {
                cursorMax = managedQuery(MediaImages, strFoto, null, null, null);
            }

            if (cursorMax != null && cursorMax.moveToFirst()) {
                do {
                    boolean JaExiste = false;
                    for(String sName : GalleryList){
                        if(sName.equalsIgnoreCase(cursorMax.getString(1)))
                            JaExiste = true;
                    }

                    // Names already in GalleryList existed before the capture and are skipped.
                    if (JaExiste == false) JaExiste = true;
                    else  continue;

                    File FileDevice = new File(cursorMax.getString(2));

                    // Example: a 40000-byte CurrentFile and a 2000000-byte gallery file trigger
                    // the copy. A gallery file of equal or smaller size leaves CurrentFile as it
                    // is.
                    if (FileDevice.exists() && CurrentFile.length() < cursorMax.getLong(0)) {
                       if (CurrentFile.delete()) {
                           try {
                                CurrentFile.createNewFile();
                            } catch (IOException e) {
                                // If the file cannot be recreated, nulling FileDevice skips the
                                // copy, but the gallery entry is still deleted below.
                                FileDevice = null;
                            }

                            if (FileDevice != null) {
                                FileChannel outChannel = null;
                                FileChannel inChannel  = null;
                                try {
                                    try {
                                        inChannel  = new FileInputStream(FileDevice).getChannel();
                                        outChannel = new FileOutputStream(CurrentFile).getChannel();
                                        // Copies the whole source from position 0. The channels
                                        // close in finally, and an IOException is dropped.
                                        outChannel.transferFrom(inChannel, 0, inChannel.size());
                                    } finally {
                                        if (inChannel  != null) inChannel.close();
                                        if (outChannel != null) outChannel.close();
                                    }
                                } catch (IOException e) {
                                }
                            }
                       }
                    }

                    // Deleting by _ID removes only this one gallery row, and break ends the scan
                    // after the first new image.
                    getContentResolver().delete(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            android.provider.MediaStore.Images.Media._ID + "=" + cursorMax.getString(3), null);
                    Log.d(LOG_ID,"Removendo Foto " + cursorMax.getString(3));
                    break;

                } while (cursorMax.moveToNext());
            }
           }
        return true;
    }

    /**
     * Rebuilds GalleryList from every gallery display name. It runs right before the full-size
     * capture so ClearPhoto can single out the new image afterwards.
     */
    private void FillPhotoList() {
        String strFoto[] =   { android.provider.MediaStore.Images.Media.DISPLAY_NAME };
        Cursor    cursorMax = null;
        Uri   MediaImages   = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        GalleryList.clear();

        if (MediaImages != null)
              cursorMax = managedQuery(MediaImages, strFoto, null, null, null);

        if (cursorMax != null && cursorMax.moveToFirst())
        do {  GalleryList.add(cursorMax.getString(0));
        } while (cursorMax.moveToNext());
    }


    @Override
    public void onBackPressed() {
        Log.i(LOG_ID,"BackPressed Removendo GPSTracker");
        gps.Remove();

        obs.setText("");
        try {
            deleteImageFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            deleteSignature();
        } catch (IOException e) {
            e.printStackTrace();
        }
        _sign_name = "";
        _pict_name = "";
        sem_material.setChecked(false);
        sign.setText("Assinatura:");
        pict.setText("Foto:");
        Log.i(LOG_ID,"Limpou1");
        this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The tracker started here is stopped through Remove on back, on cancel and in Load.
        if(gps==null){
           Log.i(LOG_ID,"Ativando Tracker");
           gps  = new GPSTracker(Finalizar.this);
        }

        final int api = Build.VERSION.SDK_INT;
        Log.i(LOG_ID,"N: " + Build.VERSION_CODES.N + "  INT: " + api);
        // From Android N the full-size capture writes through a FileProvider URI. Older versions
        // use only the thumbnail bitmap returned in the result intent.
        if (Build.VERSION_CODES.N <= api) {
            bPhotoLarge = true;
            bPhotoThumb = false;
        } else {
            bPhotoLarge = false;
            bPhotoThumb = true;
        }

        url     = getString(R.string.app_url);
        dir     = getString(R.string.app_dir);
        baseColor = getString(R.string.baseColor);

        setContentView(R.layout.draw);

        Log.i(LOG_ID,"Entrou");
        // Getting intent data
        Intent in = getIntent();
        // Extras passed by the previous activity
        osid    = in.getStringExtra(TAG_OSID);
        tentativa = in.getStringExtra(TAG_TENTATIVA);
        os      = in.getStringExtra(TAG_OS);
        in.getStringExtra(TAG_URL);
        // The intent value replaces the dir read from resources. It goes to Files and to the
        // signature activity.
        dir     = in.getStringExtra(TAG_DIR);
        cliente = in.getStringExtra(TAG_CLIENTE);
        _tipo   = in.getStringExtra(TAG_TIPO);

        // Static state outlives an instance, so it is reset for every new screen.
        _sign_name = "";
        _pict_name = "";
        _location  = "";

        Log.i(LOG_ID,"Tentativa: " + tentativa);

        util = new Util();
        // Device identifier, sent as IMEI in the JSON.
        _mDeviceID = util.getIMEI(this);

        files  = new Files(this, dir);

        Log.i(LOG_ID,"Parte1");

        spinner =  (Spinner) findViewById(R.id.motivo);

        _motivo = 0;
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions are checked against the attempt number: position 5 is refused unless
                // the attempt is 4, and positions 2, 3 and 4 are refused on attempt 4. A refusal
                // shows a dialog, resets the spinner to 0 and does not store the position.
                // Example: tentativa "3" with position 5 is refused, while tentativa "4" with
                // position 5 is stored.
                if (Integer.parseInt(tentativa) != 4 && position == 5) {
                    ShowDialog("Situação não Permitida para tentativa inferior a 4","OK","",false);
                    spinner.setSelection(0);
                } else if (Integer.parseInt(tentativa) == 4 && (position == 2 || position == 3 || position == 4)) {
                    ShowDialog("Situação não Permitida para 4a. tentativa","OK","",false);
                    spinner.setSelection(0);
                } else {
                    _motivo = position;
                }
                Log.i(LOG_ID,"Spinner Clicou: " + _motivo);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                Log.i(LOG_ID,"Spinner Nada: ");
                _motivo = 0;
            }
        });

        forma_pagamento =  (Spinner) findViewById(R.id.forma_pagamento);

        _forma_pagamento = 0;
        forma_pagamento.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any position is accepted here; 0 counts as no payment method when sending.
                _forma_pagamento = position;
                Log.i(LOG_ID,"Forma Pagamento Clicou: " + _forma_pagamento);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                Log.i(LOG_ID,"Forma Pagamento Nada: ");
                _forma_pagamento = 0;
            }
        });

        sign  = (TextView) findViewById(R.id.lblAssinatura);
        sign.setText("Assinatura: " + _sign_name);

        pict  = (TextView) findViewById(R.id.lblPhoto);
        pict.setText("Foto: " + _pict_name);

        tvCliente = (TextView) findViewById(R.id.cliente);
        tvCliente.setText(os);

        tvEndereco = (TextView) findViewById(R.id.endereco);
        tvEndereco.setText(cliente);

        txtGPS = (TextView) findViewById(R.id.lblGPS);
        txtGPS.setText("Localização:");

        tvTipo = (TextView) findViewById(R.id.tipo);
        tvTipo.setText(_tipo);

        resp               = (EditText) findViewById(R.id.responsavel);
        obs                = (EditText) findViewById(R.id.observacao);
        sem_material       = (CheckBox) findViewById(R.id.semmaterial);
        sem_material.setChecked(false);

        sem_material.requestFocus();

        Log.i(LOG_ID,"Parte 2");

        // Button
        // Listeners Cancelar
        btnCancel = (Button) findViewById(R.id.signatureCancel);
        // Wipes the form and its files, reports RESULT_CANCELED to the parent activity when nested
        // in one, stops the tracker and finishes.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
               Log.i(LOG_ID,"Cancelou");
               Clear();
               if(Finalizar.this.getParent()==null) {
                    Finalizar.this.setResult(RESULT_CANCELED);
                } else {
                    Finalizar.this.getParent().setResult(RESULT_CANCELED);
                }
                gps.Remove();
                finish();

            }
        });

        // Listeners Limpar
        btnClearAll = (Button) findViewById(R.id.ClearAll);
        btnClearAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Clear();
                Log.i(LOG_ID,"Limpou");
            }
        });

        // Listeners Enviar
        btnSend = (Button) findViewById(R.id.signatureSend);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
               Log.i(LOG_ID,"Enviando");

               // Checks run in order and stop at the first failure: situation, then payment method
               // only when a type is shown, then responsible name. With a current fix or a
               // last-known position, the JSON is written and SendData starts. Otherwise a Sim/Nao
               // dialog asks whether to send anyway, and Sim repeats the same two steps.
               if (_motivo == 0) {
                   ShowDialog("Selecione a Situação da Entrega", "OK", "", false);
               } else if (_forma_pagamento == 0 && tvTipo.getText().length() > 0){
                   ShowDialog("Obrigatório indicar a forma de pagamento", "OK", "", false);
               } else if (resp.getText().length() == 0){
                   ShowDialog("Obrigatório indicar o Responsável", "OK", "", false);
               } else {
                   if(gps.hasPosition()) {
                      setJSON();
                      sendData = new SendData(Finalizar.this,2);
                      sendData.SendAll();
                   } else {
                        if(gps.getLastKnow()){
                           setJSON();
                           sendData = new SendData(Finalizar.this,2);
                           sendData.SendAll();
                        } else {
                            ShowDialog       ("Sem informação de localizaçao\nEnvia Dados mesmo assim?","Sim","Nao",true);
                   }
                 }
               }

            }
        });

        btnFoto = (Button) findViewById(R.id.Foto);
        btnFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                //tirar foto
                Log.i(LOG_ID,"Tirar Foto");

                // createImageFile also sets _pict_name; if it throws, the intent goes out without
                // EXTRA_OUTPUT. The gallery snapshot is taken before launching so the new image
                // can be found afterwards.
                Intent pic = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                try {
                    pic.putExtra(MediaStore.EXTRA_OUTPUT,createImageFile());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                FillPhotoList();
                startActivityForResult(pic, TAKE_PHOTO_LARGE);

            }
        });
        btnThumb = (Button) findViewById(R.id.Thumb);
        btnThumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                //tirar foto
                Log.i(LOG_ID,"Tirar Foto");
                // No EXTRA_OUTPUT is set, so the camera returns only a bitmap in the result
                // extras.
                Intent pic = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(pic, TAKE_PHOTO_THUMB);
            }
        });

        // Only one capture button remains visible, and it is stretched to full width.
        if (bPhotoLarge == false) {
            btnFoto.setVisibility(View.GONE);
            btnThumb.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        if (bPhotoThumb == false) {
            btnThumb.setVisibility(View.GONE);
            btnFoto.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        btnGetSignature = (Button) findViewById(R.id.getAssinatura);
        btnGetSignature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                //assinatura
                Log.i(LOG_ID,"Capturar Assinatura");
                // Passes the order id and directory to the signature activity; its result arrives
                // under request code ASSINATURA.
                Intent sig      = new Intent(Finalizar.this.getApplicationContext(), Assinatura.class);
                sig.putExtra("os", osid);
                sig.putExtra("dir",dir);
                startActivityForResult(sig, ASSINATURA);
            }
        });

        // The payment choice is hidden when no type is shown, which matches the send check that
        // requires it only in that case. The sem_material box is hidden here as well.
        if (tvTipo.getText().length() == 0){
            forma_pagamento.setVisibility(View.GONE);
        }
        sem_material.setVisibility(View.GONE);
    }

    /**
     * Resets the form and deletes the pict_ and sign_ files. The payment spinner keeps its current
     * position.
     */
    private void Clear() {
        obs.setText("");
        resp.setText("");
        spinner.setSelection(0);
        try {
            deleteImageFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            deleteSignature();
        } catch (IOException e) {
            e.printStackTrace();
        }
        _sign_name = "";
        _pict_name = "";
        sem_material.setChecked(false);
        sign.setText("Assinatura:");
        pict.setText("Foto:");
        Log.i(LOG_ID,"Limpou");
    }

    /**
     * Builds the payload in three stages: location first, then the order fields, then device
     * status in finally. It writes the result to snd_<osid>.txt through Files. Location fields are
     * absent when getLocation finds no position, and status fields are absent when getStatus
     * returns early.
     */
    public void setJSON() {

        JSONObject json = null;
        // Local time as year-month-day with a 24-hour clock and seconds. The same value fills both
        // date fields.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        Log.i(LOG_ID,_location);

        try {
            json = new JSONObject();
            getLocation(json);
            json.put("JSON",      "1"    );
            json.put("IMEI",      _mDeviceID);
            json.put("save"       ,osid);
            json.put("observacao",obs.getText().toString());
            json.put("signature", _sign_name);
            json.put("picture",   _pict_name);
            json.put("date_begin",date);
            json.put("date_time", date);
            json.put("responsavel",resp.getText().toString());
            // Sent as the text "true" or "false".
            json.put("sem_material","" + sem_material.isChecked());
            json.put("motivo",_motivo);
            json.put("forma_pagamento",_forma_pagamento);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {

            // Because this runs in finally, the status and the file write still happen after a
            // JSONException, and a partly filled object is saved.
            getStatus(this, json);

            String FileName = "snd_"+osid+".txt";
            try {
                files.createFile(FileName, json.toString());
            } catch (Exception e) {
                Log.d(LOG_ID, "Falha na Gravação");
                Log.e(LOG_ID, "Error saving result " + e.toString());
            }
        }
    }

    /**
     * Uses a live fix when canGetLocation allows it and falls back to the last known position, and
     * the label shows which one was used. It returns false and adds no coordinates when neither
     * exists, though setJSON ignores the return value.
     */
    private boolean getLocation(JSONObject json) {
        // Check if GPS enabled
        if (gps.canGetLocation()) {
              try {
                   json.put("longitude",gps.getLongitude());
                   json.put("latitude",gps.getLatitude());
                   json.put("accuracy",gps.getAccuracy());
                   json.put("provider",gps.getProvider());
                   setLoc("Localização OK");
                   Log.i(LOG_ID, "JSON:" +json.toString());
             } catch (JSONException e) {
                    e.printStackTrace();
             }
        } else {
              Log.i(LOG_ID,"Verificando Last Know");
              if(gps.getLastKnow()){
                   Log.i(LOG_ID,"Obtendo do Last Know");
                   try {
                        json.put("longitude",gps.getLongitude());
                        json.put("latitude",gps.getLatitude());
                        json.put("accuracy",gps.getAccuracy());
                        json.put("provider",gps.getProvider());
                        setLoc("Localização Sem Precisão");
                        Log.i(LOG_ID,"JSON :" + json.toString());
             }catch (JSONException e) {
                    e.printStackTrace();
             }
             } else {
                 Log.i(LOG_ID,"Alerta de Sem Localização");
                 return false;
             }

        }
        return true;
    }

    /**
     * Sets _pict_name before the capture runs, so onActivityResult clears it when the capture
     * fails. From Android N the camera needs a content URI from the FileProvider authority to
     * write into the private file; older versions take a file URI.
     */
    private Uri createImageFile() throws IOException {
        String sDir = getFilesDir().toString();
        Uri     uri;
        String arquivo = "pict_" + osid + ".jpg";
        File file  = new File(sDir,arquivo);
        _pict_name = arquivo;

        if(Build.VERSION_CODES.N <= Build.VERSION.SDK_INT){
                uri = FileProvider.getUriForFile(this,"br.com.minetra.outloglogistica.provider",file);
           } else {
                uri = Uri.fromFile(file);
           }
        return uri;
    }

    /**
     * Clears the name and label before deleting. A missing file is not an error, because
     * File.delete simply returns false.
     */
    private void deleteImageFile() throws IOException {
        String sDir = getFilesDir().toString();
        String arquivo    = "pict_" + osid + ".jpg";
        File   file       = new File(sDir,arquivo);
        Log.d(LOG_ID,"Apagou Imagem: " + arquivo);
        _pict_name = "";
        pict.setText("Foto: ");
        file.delete();
    }

   /**
    * Follows the same pattern as deleteImageFile, for sign_<osid>.jpg.
    */
   private void deleteSignature() throws IOException {
        String sDir = getFilesDir().toString();
        String arquivo    = "sign_" + osid + ".jpg";
        File   file       = new File(sDir,arquivo);
        Log.d(LOG_ID,"Apagou Assinatura: " + arquivo);
        _sign_name = "";
        sign.setText("Assinatura: ");
        file.delete();
    }

    /**
     * Reports RESULT_OK to the parent when nested, otherwise to this activity, then stops the
     * tracker and finishes. It is the counterpart of the cancel button's RESULT_CANCELED path.
     */
    public void Load() {
        if (Finalizar.this.getParent() == null) {
            Finalizar.this.setResult(RESULT_OK);
        } else {
            Finalizar.this.getParent().setResult(RESULT_OK);
        }
        gps.Remove();
        finish();
    }

   /**
    * Adds battery, location-provider, network and app-version fields to the JSON. A failure
    * reading connectivity or the package version returns early, and then none of the six fields is
    * added.
    */
   private void getStatus(Finalizar context, JSONObject json) {
         String battery_level   = "";
         String battery_status  = "";
         String gps_status      = "";
         String version_number  = "";
         String network_type    = "";
         String net_status      = "";


         int status, level;
         IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
         // A null receiver returns the current sticky battery intent without registering anything.
         // Level falls back to -1 when the extra is missing.
         Intent batteryStatus      = context.registerReceiver(null, intentFilter);

         level              = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
         battery_level      = String.valueOf(level);

         status             = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);


         // Full counts as charging. Every other status, including the -1 default, is reported as
         // discharging.
         if (( status == BatteryManager.BATTERY_STATUS_CHARGING) || (status == BatteryManager.BATTERY_STATUS_FULL)){
            battery_status = "Carregando";
         } else {
            battery_status = "Descarregando";
         }

        LocationManager locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
        boolean hasGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if(hasGPS)
           gps_status = "Ativo";
        else
           gps_status = "Inativo";

        boolean hasNet = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if(hasNet)
           net_status = "Ativo";
        else
           net_status = "Inativo";

        try {
           ConnectivityManager cm  = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
           NetworkInfo        ninfo  = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
           NetworkInfo        winfo  = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

           // WiFi is tested last, so it wins when mobile and WiFi are both up. OFF remains when
           // neither is connected or connecting.
           network_type = "OFF";

           if (ninfo != null && ninfo.isConnectedOrConnecting()) {
               network_type =  "NetWork";
           }

           if (winfo != null && winfo.isConnectedOrConnecting()) {
               network_type = "WiFi";
           }
        }catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
             PackageInfo pInfo = context.getPackageManager().getPackageInfo(getPackageName(), 0);
             version_number    = pInfo.versionName;
        } catch (Exception e) {
             e.printStackTrace();
             return;
        }

       try {
             json.put("battery_level",  battery_level);
             json.put("battery_status", battery_status);
             json.put("network_type",   network_type );
             json.put("gps_status",     gps_status   );
             json.put("net_status",     net_status   );
             json.put("version",        version_number);

          } catch (JSONException e) {
              e.printStackTrace();
          }
    }

    /**
     * Shows an alert with a fixed title and adds a button only when its label is not the literal
     * "". With bsend true, the positive button writes the JSON and starts SendData, just as the
     * send button does after its location check.
     */
    private void ShowDialog(String Msg, String okButton, String cancelButton, final boolean bsend){
          AlertDialog.Builder alert = new AlertDialog.Builder(this);
          TextView tvAlert = new TextView(this);
          tvAlert.setText("*** ATENÇÃO *** ");
          tvAlert.setGravity(Gravity.CENTER_HORIZONTAL);
          tvAlert.setTextSize(20);
          tvAlert.setTextColor(Color.WHITE);
          tvAlert.setBackgroundColor(Color.parseColor("#cd171c"));
          alert.setCustomTitle(tvAlert);
          alert.setMessage(Msg);
          if(okButton != ""){
             alert.setPositiveButton(okButton, new DialogInterface.OnClickListener()
                 {
                   public void onClick(DialogInterface dialog, int qual) {
                      if(bsend) {
                         setJSON();
                         sendData = new SendData(Finalizar.this,2);
                         sendData.SendAll();
                      }
                   }
                 });
          }
          if(cancelButton != ""){
             alert.setNegativeButton(cancelButton, new DialogInterface.OnClickListener()
                 {
                  public void onClick(DialogInterface dialog, int which) {
                     // Canceled.
                        dialog.cancel();
                     }
                  });
          }
       AlertDialog dialog = alert.show();
       // The message view exists only after show, so it is looked up then to centre the text.
       TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
       messageText.setGravity(Gravity.CENTER);
       dialog.show();
    }

}
