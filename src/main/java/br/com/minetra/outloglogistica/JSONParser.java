/*
 * Performs one blocking HTTP request with URL-encoded parameters and parses the whole response
 * body as a JSON object. Any failure, from connecting to parsing, is logged and gives back an
 * empty object, so callers judge success by the keys present.
 */
package br.com.minetra.outloglogistica;

import android.util.Log;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Requisição síncrona: chamar fora da thread principal
 */
public class JSONParser {
    private static final String LOG_ID = "JSONParser";

    /**
     * GET leva os pares na query string e POST no corpo do formulário. A resposta volta como
     * JSONObject; uma falha devolve um objeto vazio.
     */
    public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
        JSONObject jObj = new JSONObject();
        String query = URLEncodedUtils.format(params, "utf-8");
        try {
            if (method.equals("GET")) {
                url += (url.contains("?") ? "&" : "?") + query;
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            if (method.equals("POST")) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream os = conn.getOutputStream();
                os.write(query.getBytes("utf-8"));
                os.close();
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads until end of stream, where read returns -1.
            for (int n; (n = is.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            is.close();
            jObj = new JSONObject(body.toString("utf-8"));
        } catch (JSONException e) {
            Log.e(LOG_ID, "Error parsing data " + e.toString());
        } catch (Exception e) {
            Log.e(LOG_ID, "Falha na requisição " + e.toString());
        }
        return jObj;
    }
}
