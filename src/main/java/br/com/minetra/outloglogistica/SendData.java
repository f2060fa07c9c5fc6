/*
 * Uploads the pending record, photo and signature files in the app's files dir to the configured
 * URL, and deletes each file the server accepts. SendAll posts every file at once and counts the
 * requests down in finished. The calling screen's Load then runs after the last request ends, or
 * runs at once when there is nothing to send or no network. CountFiles tallies the pending files
 * by kind for the getters.
 */
package br.com.minetra.outloglogistica;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Reenvia ao servidor os registros (snd_*.txt), fotos (pict_*.jpg) e assinaturas (sign_*.jpg)
 * pendentes no diretório da aplicação
 */
public class SendData {
    private static final String LOG_ID = "SendData";

    /**
     * Static, so hasConnection uses the application context of the most recent constructor call.
     */
    private static Context mContext;
    /**
     * Must be the MainActivity or Finalizar that caller names, since Load casts it to that class.
     */
    private final Context context;
    // 1: MainActivity, 2: Finalizar
    private final int caller;
    private final String url;
    private int iFiles, iPhotos, iSign;
    /**
     * Requests of the current SendAll still outstanding; set to the file count before any request
     * starts.
     */
    private int pending;

    public SendData(Context ctx, int iCaller) {
        context = ctx;
        mContext = ctx.getApplicationContext();
        caller = iCaller;
        SharedPreferences preferences = ctx.getSharedPreferences(ctx.getString(R.string.app_name), Context.MODE_PRIVATE);
        String m_url = preferences.getString("URL", "");
        // A non-empty URL preference overrides the app_url resource.
        url = m_url.isEmpty() ? ctx.getString(R.string.app_url) : m_url;
    }

    public static boolean hasConnection() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ninfo = cm.getActiveNetworkInfo();
        return ninfo != null && ninfo.isConnected();
    }

    private File[] pendingFiles() {
        // Accepts only snd_*.txt, pict_*.jpg and sign_*.jpg, so names such as snd_71.jpg or
        // lst_7.txt are left out.
        File[] fl = context.getFilesDir().listFiles((dir, name) -> (name.startsWith("snd_") && name.endsWith(".txt"))
                || ((name.startsWith("pict_") || name.startsWith("sign_")) && name.endsWith(".jpg")));
        // listFiles returns null when the directory cannot be listed, so callers always get an
        // array.
        return fl == null ? new File[0] : fl;
    }

    public void CountFiles() {
        // Counters are reset first, so the getters give the tally of the latest call only, and
        // zero before any call; files not starting with snd_ or pict_ can only be sign_ ones.
        iFiles = iPhotos = iSign = 0;
        for (File file : pendingFiles()) {
            if (file.getName().startsWith("snd_"))
                iFiles++;
            else if (file.getName().startsWith("pict_"))
                iPhotos++;
            else
                iSign++;
        }
    }

    public int getFiles() {
        return iFiles;
    }

    public int getPhotos() {
        return iPhotos;
    }

    public int getSign() {
        return iSign;
    }

    /**
     * Posta cada arquivo pendente; o arquivo aceito (success 1) é apagado. Quando todas as
     * requisições terminam, ou logo sem conexão, devolve o controle ao Load() de quem chamou.
     */
    public void SendAll() {
        File[] fl = pendingFiles();
        if (!hasConnection() || fl.length == 0) {
            Load();
            return;
        }
        // Set before any post, so that a read failure or an early answer cannot bring the count to
        // zero while files remain. With three files, one unreadable, finished runs once in the
        // loop and twice from onFinish, and Load runs after the third call. If every file fails to
        // read, Load runs from inside this loop.
        pending = fl.length;
        Files files = new Files(context, context.getString(R.string.app_dir));
        for (final File file : fl) {
            RequestParams params = new RequestParams();
            try {
                // A record file holds one JSON object whose keys become form fields, each value
                // sent as a string; photos and signatures go as a multipart part named file.
                if (file.getName().startsWith("snd_")) {
                    JSONObject json = new JSONObject(files.readFile(file.getName()));
                    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        params.put(key, json.getString(key));
                    }
                } else {
                    params.put("file", file);
                }
            } catch (Exception e) {
                Log.e(LOG_ID, "Falha na leitura de " + file.getName() + ": " + e.toString());
                // An unreadable file still counts as done, but it is not deleted and is tried
                // again by a later SendAll.
                finished();
                continue;
            }
            LoopjHttpClient.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        if (new JSONObject(new String(responseBody)).getInt("success") == 1) {
                            // Any other reply, as well as a failed request, keeps the file for the
                            // next SendAll.
                            file.delete();
                        }
                    } catch (Exception e) {
                        Log.e(LOG_ID, "Resposta inválida para " + file.getName() + ": " + e.toString());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    Log.d(LOG_ID, "Falha no envio de " + file.getName());
                }

                @Override
                public void onFinish() {
                    // onFinish follows both onSuccess and onFailure, so each request lowers the
                    // count once.
                    finished();
                }
            });
        }
    }

    private void finished() {
        if (--pending == 0) {
            Load();
        }
    }

    private void Load() {
        if (caller == 1)
            ((MainActivity) context).Load();
        else
            ((Finalizar) context).Load();
    }
}
