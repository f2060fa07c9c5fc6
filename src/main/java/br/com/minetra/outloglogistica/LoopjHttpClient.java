/*
 * Routes every request through one static AsyncHttpClient, and logs the parts of a finished
 * request for debugging. get and post only forward to that client, which calls the handler back
 * when the request ends.
 */
package br.com.minetra.outloglogistica;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

/**
 * Um único AsyncHttpClient compartilhado por todas as telas
 */
public class LoopjHttpClient {
    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(url, params, responseHandler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.post(url, params, responseHandler);
    }

    /**
     * Registra no log a requisição (url com os parâmetros), o status e a resposta ou o erro
     */
    public static void debugLoopJ(String TAG, String methodName, String url, RequestParams requestParams,
                                  byte[] response, Header[] headers, int statusCode, Throwable t) {
        Log.d(TAG, AsyncHttpClient.getUrlWithQueryString(false, url, requestParams));

        // Headers are taken as the sign that a response arrived, so the status and body are logged
        // only then; a Throwable is logged on its own.
        if (headers != null) {
            Log.d(TAG, methodName + " - status: " + statusCode);
            for (Header h : headers) {
                Log.d(TAG, h.getName() + ": " + h.getValue());
            }
            if (response != null) {
                // Decoded with the platform default charset.
                Log.d(TAG, new String(response));
            }
        }
        if (t != null) {
            Log.e(TAG, methodName + " - erro: " + t.toString());
        }
    }
}
