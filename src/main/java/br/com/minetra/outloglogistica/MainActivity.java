/*
 * Shows a logged-in employee's list of service orders, fetched from a server, and lets them open
 * an order to finish it. onCreate reads the server address and settings, wires the buttons, checks
 * the stored Func_code, and either offers to send pending files through SendData or calls Load.
 * Load turns the iPend filter into request parameters, and EnviaDados sends them as an
 * asynchronous GET. The response handler parses the JSON into osList, caches or deletes the day's
 * list file, may store the login, and in onFinish fills the ListView or shows an alert. Opening an
 * order starts Finalizar with request 100, and its result triggers a reload through
 * onActivityResult; the static fields (url, URI, dir, iPend, m_os_finalizada) are shared by every
 * instance of the screen.
 */
package br.com.minetra.outloglogistica;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ListActivity {

	private ProgressDialog pDialog;
	private String funcionario;
	/**
	 * Header date text; the list parser overwrites it with the date followed by the item count,
	 * and onFinish shows it in txtData.
	 */
	private String data_f;
	private String baseColor;
	/**
	 * Static, so a relaunch through startActivity(getIntent()) sees the same values until onCreate
	 * sets them again.
	 */
	private static String url;
	/**
	 * Address opened by the maps button; set from the response's "URI" key, or empty when the
	 * response has none.
	 */
	private static String URI;
	private static int iMaps;
	private static String dir;
	private Context mContext;
	private String mDeviceID;
	/**
	 * osid of the last order opened in Finalizar; while a list is parsed, the row with this osid
	 * is shown as "Finalizada" whatever the server reports. onCreate sets it to "".
	 */
	private static String m_os_finalizada;
	private SendData cSendData;
	private FirebaseCrashlytics mCrashlytics;
	private Files files;
	private TextView txtFuncionario;
	private TextView txtData;
	private DatePicker datePicker;
	private Util util;
	private static final String LOG_ID = "MainActivity";
	private FirebaseAnalytics mFirebaseAnalytics;
	private PowerManager.WakeLock wl;

	private static final String TAG_LISTA_OS = "lista_os";
	private static final String TAG_OSID = "osid";
	private static final String TAG_HORA = "hora";
	private static final String TAG_OS = "os";
	private static final String TAG_CLIENTE = "cliente";
	private static final String TAG_ENDERECO = "endereco";
	private static final String TAG_TIPO = "tipo";
	private static final String TAG_FECHADO = "fechado";
	private static final String TAG_FECHADA = "osfechada";
	private static final String TAG_TENTATIVA = "tentativa";
	private static final String TAG_DIR = "dir";
	private static final String TAG_URL = "url";
	private static final String TAG_SUCCESS = "success";
	private static int NOTIFICATION_ID = 1;

	// Service orders ListView
	private ListView lv;

	// Creating JSON Parser object
	private final JSONParser jParser = new JSONParser();

	/**
	 * Rows backing the adapter, each keyed by osid, tentativa, os, hora, cliente and osfechada;
	 * the response handler appends to it, so callers replace it before each new request.
	 */
	private ArrayList<HashMap<String, String>> osList;
	/**
	 * Filter for the next request: 0 is the full list (FUNC=LIST), 1 is pending orders
	 * (FUNC=PEND), 2 is pending orders on the date shown in txtData.
	 */
	private static int iPend;

	/**
	 * Requests the list for the current filter, or sends the user to login when no employee code
	 * is stored. The request is asynchronous, so the list is filled later by EnviaDados's handler,
	 * not when this method returns.
	 */
	public void Load() {
		Log.d(LOG_ID, "Load");

		SharedPreferences preferences = getSharedPreferences(
				this.getString(R.string.app_name), MODE_PRIVATE);
		int idfunc = preferences.getInt("Func_code", 0);
		Log.d(LOG_ID, "Load: idfunc="+idfunc);
		
		// With Func_code 0, isLogged's test (Logged equals today and Func_code non-zero) cannot
		// pass, so this path always starts LoginActivity with request 300.
		if (idfunc==0) {
			isLogged();
		} else {
	
			// Hashmap for ListView
			osList = new ArrayList<HashMap<String, String>>();
			mDeviceID = util.getIMEI(this);
	
			// Stored code as text, e.g. 42 becomes "42".
			String m_idfunc = "" + idfunc;
			RequestParams params = new RequestParams();
			if (iPend == 0)
				params.add("FUNC", "LIST");
			else if (iPend == 1)
				params.add("FUNC", "PEND");
			else if (iPend == 2){
				params.add("FUNC", "PEND");
				// The date is the text showDate put in txtData, formatted as dd/MM/yyyy.
				params.add("DATE",txtData.getText().toString());
			}

			params.add("IMEI", mDeviceID);
			params.add("IDFUNC", m_idfunc);
	
			EnviaDados(url, params);

			// Get listview
			lv = getListView();
	
			// on selecting a single service order
			// launching the Finalizar screen
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				// Reads the order's fields back from the clicked row's views rather than from
				// osList.
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
	
					// getting values from selected ListItem
					String tentativa = ((TextView) view.findViewById(R.id.tentativa))
							.getText().toString();
					String osid = ((TextView) view.findViewById(R.id.osid))
							.getText().toString();
					String os = ((TextView) view.findViewById(R.id.os)).getText()
							.toString();
					String hora = ((TextView) view.findViewById(R.id.oshora)).getText()
							.toString();
					String osfechada = ((TextView) view.findViewById(R.id.osfechada))
							.getText().toString();
					String cliente = ((TextView) view.findViewById(R.id.cliente))
							.getText().toString();
					// A finished order only gets an information dialog; it is not opened again.
					if (osfechada.contentEquals("Finalizada")) {
	
						AlertDialog.Builder alertadd = new AlertDialog.Builder(MainActivity.this);
	
						TextView myMsg = new TextView(MainActivity.this);
						myMsg.setText(R.string.app_name);
						myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
						myMsg.setTextSize(20);
						myMsg.setTextColor(Color.WHITE);
	
						myMsg.setBackgroundColor(Color.parseColor("#cd171c"));
	
						alertadd.setCustomTitle(myMsg);
	
						alertadd.setMessage("Servi\u00E7o J\u00E1 Concluido");
						alertadd.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
	
									}
								});
						alertadd.show();
	
					} else {
						Intent in = new Intent(getApplicationContext(),
								Finalizar.class);
	
						in.putExtra("osid", osid);
						in.putExtra("url", url);
						in.putExtra("os", os);
						in.putExtra("dir", dir);
						in.putExtra("cliente", cliente);
						in.putExtra("hora", hora);
						// The closed-state text is passed on as "tipo".
						in.putExtra("tipo", osfechada);
						in.putExtra("tentativa", tentativa);
	
						// Stored before launching, so the reload after Finalizar returns marks
						// this order as finished even if the server still lists it as open.
						m_os_finalizada = osid;
	
						// Request code 100 sends the result to the first branch of
						// onActivityResult.
						startActivityForResult(in, 100);
					}
	
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(LOG_ID, "resultCode: " + resultCode);
		Log.d(LOG_ID, "requestCode: " + requestCode);
		Log.d(LOG_ID, "m_os_finalizada: " + m_os_finalizada);

		// A cancel starts this activity again from its own intent. OK resets the filter to the full
		// list. Any other code reloads LIST but leaves iPend unchanged.
		if (requestCode == 100) {
			// Starts a new instance from the same intent; this instance is not finished here.
			if (resultCode == RESULT_CANCELED)
				startActivity(getIntent());
			else if (resultCode == RESULT_OK) {
				Log.d(LOG_ID, "Recarregando Lista ");
				iPend = 0;

				// A new list is needed because the response handler appends rows; reusing the old
				// list would show each order twice.
				osList = new ArrayList<HashMap<String, String>>();

				SharedPreferences preferences = getSharedPreferences(
						this.getString(R.string.app_name), MODE_PRIVATE);
				int idfunc = preferences.getInt("Func_code", 0);

				RequestParams params = new RequestParams();
				mDeviceID = util.getIMEI(this);

				String m_idfunc = "" + idfunc;
				params.add("IMEI", mDeviceID);
				params.add("IDFUNC", m_idfunc);
				params.add("FUNC", "LIST");
				EnviaDados(url, params);

			} else {
				Log.d(LOG_ID, "Recarregando Lista ");
				osList = new ArrayList<HashMap<String, String>>();

				SharedPreferences preferences = getSharedPreferences(
						this.getString(R.string.app_name), MODE_PRIVATE);
				int idfunc = preferences.getInt("Func_code", 0);

				RequestParams params = new RequestParams();
				mDeviceID = util.getIMEI(this);

				String m_idfunc = "" + idfunc;
				params.add("IMEI", mDeviceID);
				params.add("IDFUNC", m_idfunc);
				params.add("FUNC", "LIST");

				EnviaDados(url, params);
			}
		}
		// RESULT_CANCELED closes the activity, because without a login there is no list to show.
		if (requestCode == 300) {
			Log.d(LOG_ID, "Retorno LoginActivity");
			if (resultCode == RESULT_CANCELED) {
				Log.d(LOG_ID, "Cancelando");
				finish();
			} else {
				Log.d(LOG_ID, "Verificando");
				iPend = 0;
				osList = new ArrayList<HashMap<String, String>>();

				SharedPreferences preferences = getSharedPreferences(
						this.getString(R.string.app_name), MODE_PRIVATE);
				int idfunc = preferences.getInt("Func_code", 0);

				RequestParams params = new RequestParams();
				mDeviceID = util.getIMEI(this);

				String m_idfunc = "" + idfunc;
				params.add("IMEI", mDeviceID);
				params.add("IDFUNC", m_idfunc);
				params.add("FUNC", "LIST");
				EnviaDados(url, params);
			}
		}

	}

	/**
	 * Sends requestParams as a GET to uploadWebsite through LoopjHttpClient. The anonymous handler
	 * keeps isLoaded, message and success per request; onSuccess fills them and onFinish, which
	 * runs after either onSuccess or onFailure, acts on them. resetLogin's DISCONNECT request is
	 * handled by the same code.
	 */
	private void EnviaDados(final String uploadWebsite,
			final RequestParams requestParams) {

		LoopjHttpClient.get(uploadWebsite, requestParams,
				new AsyncHttpResponseHandler() {

					// Becomes true only when at least one row is added, so an empty lista_os
					// leaves onFinish to choose by success.
					boolean isLoaded = false;
					String message;
					// Starts at 0; when the request fails, or the body is null or not JSON, it
					// stays 0 and onFinish takes the success == 0 branch.
					int success;

					@Override
					public void onStart() {
						// called before request is started
						Log.d(LOG_ID, "onStart");
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						Log.d(LOG_ID, "onSuccess");
						Log.d(LOG_ID, requestParams.toString());

						LoopjHttpClient.debugLoopJ("MainActivity",
								"sendLocationDataToWebsite - success",
								uploadWebsite, requestParams, responseBody,
								headers, statusCode, null);
						String responseStr = "";

						if (responseBody != null) {
							responseStr = new String(responseBody);
							try {

								String tempdata;

								JSONObject jObj = new JSONObject(responseStr);
								Log.d(LOG_ID, "jObj: " + jObj.toString());

								// Locale.US keeps the digits ASCII, so the cache file name is
								// "lst_" followed by today's yyyyMMdd.
								SimpleDateFormat sdf = new SimpleDateFormat(
										"yyyyMMdd", Locale.US);
								Date date = new Date();
								tempdata = sdf.format(date);
								String m_filename = "lst_" + tempdata + ".txt";

								// If "success" is missing, getInt throws and success stays 0; if
								// only "data" is missing, success keeps the value already read and
								// data_f keeps its previous value.
								success = 0;
								try {
									success = jObj.getInt(TAG_SUCCESS);
									data_f = jObj.getString("data");
								} catch (JSONException e) {
									Log.e("Falha no JSON", e.toString());
								}
								// Codes 10 and 11 skip every file and list step; onFinish does
								// nothing for 10 and finishes the activity for 11.
								if (success == 10) {
									// nothing to do
								} else if (success == 11) {
									// handled in onFinish
								} else {

									try {
										files.removeOldList(data_f);
									} catch (Exception ex) {
										Log.e("Falha na remo\u00E7\u00E3o: ", ex.toString());
									}

									// A code of 1 replaces today's cache file with the whole
									// response.
									if (success == 1) {
										Log.d(LOG_ID, "Recriando Arquivo");
										files.deleteFile(m_filename);
										files.createFile(m_filename, jObj.toString());
									}

									// A code of 2 shows the employee and date at once and removes
									// today's cache file.
									if (success == 2) {
										String s;
										
										if (jObj.has("funcionario")) {
											s = jObj.getString("funcionario");
											txtFuncionario.setText(s);
										}
										
										if (jObj.has("data")) {
											s = jObj.getString("data");
											txtData.setText(s);
										}
										
										Log.d(LOG_ID, "Removendo Arquivo");
										files.deleteFile(m_filename);
									}

									Log.d(LOG_ID, "Continuando JSON: "
											+ jObj.toString());

									try {
										success = jObj.getInt(TAG_SUCCESS);
										// Func_code as stored now; only the value -1 makes the
										// code below save the server's employee id.
										int iLogged = getSharedPreferences(
												MainActivity.this
														.getString(R.string.app_name),
												MODE_PRIVATE).getInt("Func_code", 0);
										if (success == 1) {
											String func = jObj.getString("func");

											// Verificando Func_code =
											// -1 Gravar Func_code
											if (iLogged == -1) {
												SharedPreferences preferences = getSharedPreferences(
														MainActivity.this
																.getString(R.string.app_name),
														MODE_PRIVATE);
												SharedPreferences.Editor editor = preferences
														.edit();
												// Today as a yyyyMMdd integer, the form isLogged
												// compares against, so a saved login holds only for
												// the day it was made.
												SimpleDateFormat df = new SimpleDateFormat(
														"yyyyMMdd");
												date = new Date();
												int m_data = Integer.parseInt(df
														.format(date));

												Log.d(LOG_ID, "Salvando Logged: "+m_data);
												editor.putInt("Logged", m_data);
												editor.putInt("Func_code", Integer.parseInt(func));

												// commit writes synchronously, so the new Func_code
												// is stored before the list is built.
												editor.commit();
											}

											funcionario = jObj
													.getString("funcionario");
											data_f = jObj.getString("data");

											try {
												files.removeOldList(data_f);
											} catch (Exception m_e) {
												Log.d(LOG_ID,
														"Falha na Remo\u00E7\u00E3o das Listas Antigas");
												Log.e("Error",
														"Error Removing"
																+ m_e.toString());
												// Leaves onSuccess without building rows; isLoaded
												// stays false, and for code 1 onFinish shows
												// nothing.
												return;
											}

											if (jObj.has("URI"))
												URI = jObj.getString("URI");
											else
												URI = "";
											
											Log.d(LOG_ID, "URI: " + URI);

											// look for the list of service orders
											if (jObj.has("lista_os")) {
												// get the array as JSONObject
												JSONArray obj = jObj
														.getJSONArray(TAG_LISTA_OS);
												// With three orders the header reads the response
												// date, then "  -  3 itens".
												data_f = jObj.getString("data")
														+ "  -  "
														+ obj.length()
														+ " itens";

												for (int i = 0; i < obj
														.length(); i++) {
													// To store a service order
													JSONObject prev = obj
															.getJSONObject(i);

													// Each getString throws if its key is missing; the
													// exception is caught below, so rows added before it
													// stay in osList.
													String osid = prev
															.getString(TAG_OSID);
													String tentativa = prev
															.getString(TAG_TENTATIVA);
													String os = prev
															.getString(TAG_OS);
													String cliente = prev
															.getString(TAG_CLIENTE);
													String end = prev
															.getString(TAG_ENDERECO);
													String hora = prev
															.getString(TAG_HORA);
													String fechado = prev
															.getString(TAG_FECHADO);

													Log.d(LOG_ID,"finalizada: "
																	+ m_os_finalizada
																	+ " osid:" + osid);

													if (m_os_finalizada
															.equals(osid))
														fechado = "Finalizada";

													String m_filename2 = "snd_"
															+ osid + ".txt";

													// An existing snd_<osid>.txt file in dir also marks
													// the order as finished.
													Files files2 = new Files(
															mContext, dir);
													if (files2.hasFile(m_filename2))
														fechado = "Finalizada";

													Log.d(LOG_ID, "fechada: "
															+ fechado);
													// creating new HashMap
													HashMap<String, String> map = new HashMap<String, String>();

													// adding each child node to
													// HashMap key => value
													map.put(TAG_OSID, osid);
													map.put(TAG_TENTATIVA,
															tentativa);
													// The os column receives the client and the cliente
													// column receives the address; the row layout and
													// the click listener read them through these keys.
													map.put(TAG_OS, cliente);
													map.put(TAG_HORA, hora);
													map.put(TAG_CLIENTE, end);
													map.put(TAG_FECHADA,
															fechado);

													// adding HashList to
													// ArrayList

													osList.add(map);
													isLoaded = true;
												}
											}
										} else {
											// For codes other than 1, the text for the alert in
											// onFinish; a missing "message" or "data" key throws
											// and leaves message unset.
											message = jObj.getString("message");
											data_f = jObj.getString("data");
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}

							} catch (JSONException e) {
								Log.e(LOG_ID, "Error parsing data "
										+ e.toString());
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable e) {
						// Only logs; onFinish still runs afterwards with success 0 and isLoaded
						// false.
						Log.d(LOG_ID, "onFailure");
						LoopjHttpClient.debugLoopJ("MainActivity",
								"sendLocationDataToWebsite - failure",
								uploadWebsite, requestParams, errorResponse,
								headers, statusCode, e);
					}

					@Override
					public void onRetry(int retryNo) {
						Log.d(LOG_ID, "onRetry: " + retryNo);
					}

					// Branches are tested in order 10, 11, isLoaded, 0, 2, so a loaded list wins
					// over the alerts; any other code with nothing loaded changes nothing on
					// screen.
					@Override
					public void onFinish() {
						Log.d(LOG_ID, "onFinish ");
						NotificationManager nMgr = (NotificationManager) MainActivity.this
								.getSystemService(Context.NOTIFICATION_SERVICE);
						// Removes the notification with id 1.
						nMgr.cancel(NOTIFICATION_ID);

						if(success == 10)
						{
							// nothing to do
						}
						else if (success == 11) {
							finish();
						}
						else if (isLoaded) {
							txtFuncionario.setText(funcionario);
							txtData.setText(data_f);

							// The key array and the id array are paired by position, so each
							// osList key fills the view with the matching id.
							ListAdapter adapter = new Special(MainActivity.this,
									osList, R.layout.list_item, new String[] {
											TAG_OSID, TAG_OS, TAG_CLIENTE,
											TAG_FECHADA, TAG_HORA, TAG_TENTATIVA },
									new int[] { R.id.osid, R.id.os, R.id.cliente,
											R.id.osfechada, R.id.oshora,
											R.id.tentativa });
							
							Log.d(LOG_ID, "Itens1: " + adapter.getCount());

							lv.setAdapter(adapter);
							
						}
						else if(success == 0)
						{
							AlertDialog.Builder alertadd = new AlertDialog.Builder(
									MainActivity.this);

							TextView myMsg = new TextView(MainActivity.this);
							myMsg.setText("*** ATEN\u00C7\u00C3O *** ");
							myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
							myMsg.setTextSize(20);
							myMsg.setTextColor(Color.WHITE);

							myMsg.setBackgroundColor(Color.parseColor("#cd171c"));

							alertadd.setCustomTitle(myMsg);

							// message is set only when a parsed response had success other than 1.
							alertadd.setMessage(message);
							alertadd.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {

											// OK empties the list and sets an empty adapter, so
											// orders from a previous load disappear.
											osList.clear();

											ListAdapter adapter = new Special(
													MainActivity.this,
													osList,
													R.layout.list_item,
													new String[] { TAG_OSID, TAG_OS,
															TAG_CLIENTE, TAG_FECHADA,
															TAG_HORA, TAG_TENTATIVA },
													new int[] { R.id.osid, R.id.os,
															R.id.cliente,
															R.id.osfechada,
															R.id.oshora, R.id.tentativa });
											
											Log.d(LOG_ID, "Itens1: " + adapter.getCount());
											View v = null;
											int i2 = 0;
											while (i2 < adapter.getCount()) {
												v = adapter.getView(i2, null, lv);
												i2++;
											}

											lv.setAdapter(adapter);

										}
									});
							// The message view can be looked up only after show(), which is why it
							// is centered after the dialog is displayed.
							AlertDialog alert = alertadd.show();

							TextView textView = (TextView) alert
									.findViewById(android.R.id.message);
							textView.setGravity(Gravity.CENTER_HORIZONTAL
									| Gravity.CENTER_VERTICAL);
							alert.show();							
						}
						else if (success == 2) {
							// Same dialog as for code 0, reached only when no row was loaded.
							AlertDialog.Builder alertadd = new AlertDialog.Builder(
									MainActivity.this);

							TextView myMsg = new TextView(MainActivity.this);
							myMsg.setText("*** ATEN\u00C7\u00C3O *** ");
							myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
							myMsg.setTextSize(20);
							myMsg.setTextColor(Color.WHITE);

							myMsg.setBackgroundColor(Color.parseColor("#cd171c"));

							alertadd.setCustomTitle(myMsg);

							alertadd.setMessage(message);
							alertadd.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {

											osList.clear();

											ListAdapter adapter = new Special(
													MainActivity.this,
													osList,
													R.layout.list_item,
													new String[] { TAG_OSID, TAG_OS,
															TAG_CLIENTE, TAG_FECHADA,
															TAG_HORA, TAG_TENTATIVA },
													new int[] { R.id.osid, R.id.os,
															R.id.cliente,
															R.id.osfechada,
															R.id.oshora, R.id.tentativa });

											Log.d(LOG_ID, "Itens1: " + adapter.getCount());
											
											View v = null;
											int i2 = 0;
											while (i2 < adapter.getCount()) {
												v = adapter.getView(i2, null, lv);
												i2++;
											}

											lv.setAdapter(adapter);

										}
									});
							AlertDialog alert = alertadd.show();

							TextView textView = (TextView) alert
									.findViewById(android.R.id.message);
							textView.setGravity(Gravity.CENTER_HORIZONTAL
									| Gravity.CENTER_VERTICAL);
							alert.show();
						}
					}
				});

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listaos);

		Log.d(LOG_ID, "iniciou");
		// Initialize Firebase Analytics
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		// This reference is what the response handler uses to build Files for each row.
		mContext = this;

		String m_cstr = "";
		
		// Keep the CPU running
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// Partial wake lock, released in onDestroy.
		wl = pm.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, "com.example.app:myapp");
		wl.acquire(60000L);
		wl.acquire();

		//Remove notifications
		NotificationManager notificationManager;
		notificationManager = (NotificationManager) getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears all of this app's notifications, not only id 1.
		notificationManager.cancelAll();

		baseColor = this.getString(R.string.baseColor);
		
		// Server address from the resources, replaced below when a "URL" preference is stored.
		url = this.getString(R.string.app_url);
		SharedPreferences preferences = getSharedPreferences(
				this.getString(R.string.app_name), MODE_PRIVATE);
		m_cstr = preferences.getString("URL", "");
		if (m_cstr != "")
			url = m_cstr;

		URI = "";
		// A new screen starts on today's full list, whatever filter the last one used.
		iPend = 0;
		
		// A stored MAPS value of 0, the default, hides the maps button further down.
		iMaps = preferences.getInt("MAPS", 0);
		
		dir = this.getString(R.string.app_dir);

		m_os_finalizada = "";

		files = new Files(this, dir);

		pDialog = null;

		cSendData = new SendData(this, 1);

		util = new Util();
		mDeviceID = util.getIMEI(this);

		txtFuncionario = (TextView) findViewById(R.id.txtFuncionario);
		txtFuncionario.setText("Funcion\u00E1rio:");

		txtData = (TextView) findViewById(R.id.txtData);
		txtData.setText("Data:");

		Button btnLoad = (Button) findViewById(R.id.btLoad);
		btnLoad.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				iPend = 0;
				Log.d(LOG_ID, "Carregando 1");
				Load();
			}
		});

		Button btnPend = (Button) findViewById(R.id.btPend);
		btnPend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				iPend = 1;
				Log.d(LOG_ID, "Carregando 2");
				Load();
			}
		});

		Button btnPeriodo = (Button) findViewById(R.id.btPer);
		btnPeriodo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(LOG_ID, "Carregando Periodo");
				
				// Rearms the date listener so the next date chosen triggers one reload.
				first = 0;
				
				final Calendar c = Calendar.getInstance();
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day = c.get(Calendar.DAY_OF_MONTH);
				
				// The picker opens on today's date.
				new DatePickerDialog(MainActivity.this, myDateListener, year, month, day).show();

			}
		});

		Button btnLogout = (Button) findViewById(R.id.btLogout);
		btnLogout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The DISCONNECT request is asynchronous, so finish() runs without waiting for its
				// response.
				resetLogin();
				finish();
			}
		});

		Button btnMaps = (Button) findViewById(R.id.btMap);
		btnMaps.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Does nothing until a response has supplied a URI, or when no app in that package
				// can handle it.
				if (URI != "") {
					Uri location = Uri.parse(URI);
					Intent mapIntent = new Intent(Intent.ACTION_VIEW, location);
					mapIntent.setPackage("com.google.android.apps.maps");
					if (mapIntent.resolveActivity(getPackageManager()) != null) {
						startActivity(mapIntent);
					}
				}
			}
		});

		if (iMaps == 0)
			btnMaps.setVisibility(View.GONE);

		Button btnClose = (Button) findViewById(R.id.btClose);
		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});

		
		// Without a positive Func_code, login starts with request 300 and this instance finishes
		// at once.
		if (!checkLogin()){
			Intent in2 = null;
			in2 = new Intent(getApplicationContext(), LoginActivity.class);
			startActivityForResult(in2, 300);
			finish();
		} else {	
			// Buscando arquivos para reenviar
			int iFiles = 0;
			int iPhotos = 0;
			int iSign = 0;
			// The three counts are read after CountFiles runs and are added into one pending
			// total.
			cSendData.CountFiles();

			iFiles = cSendData.getFiles();
			iPhotos = cSendData.getPhotos();
			iSign = cSendData.getSign();

			int iPendingFiles = iFiles + iPhotos + iSign;
			if (iPendingFiles > 0) {
				AlertDialog.Builder alertadd = new AlertDialog.Builder(this);

				TextView myMsg = new TextView(this);
				myMsg.setText(R.string.app_name);
				myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
				myMsg.setTextSize(20);
				myMsg.setTextColor(Color.WHITE);

				myMsg.setBackgroundColor(Color.parseColor("#cd171c"));


				alertadd.setCustomTitle(myMsg);

				alertadd.setMessage("Envia " + iPendingFiles + " Arquivos Pendentes?");
				alertadd.setPositiveButton("Sim",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Yes sends the files and does not load the list; only No calls
								// Load.
								cSendData.SendAll();

							}
						}); 
				
				alertadd.setNegativeButton("N\u00E3o",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Log.d(LOG_ID, "Carregando 3");
								Load();
							}
						});


				alertadd.show(); 				 
			} else{
				Log.d(LOG_ID, "Carregando 4");
				Load();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Ends the untimed acquire of onCreate; the timed one ends by itself.
		wl.release();
		super.onDestroy();
	}

	/**
	 * Picker callback; first is counted up on each call and set back to 0 by the period button.
	 */
	private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

			Log.d(LOG_ID, "Carregando Data");
			
			// only the first callback triggers a reload
			first++;
			if (first == 1) {
				showDate(year, month + 1, dayOfMonth);
			}
		}
	};

	private int first = 0;

	/**
	 * Expects a 1-based month; day 5 and month 3 give "05/03/" followed by the year, and txtData
	 * holds the text that Load sends as DATE.
	 */
	private void showDate(int year, int month, int day) {

		String m_day;
		String m_mont;

		if (day < 10)
			m_day = "0" + day;
		else {
			m_day = "" + day;
		}
		if (month < 10)
			m_mont = "0" + month;
		else {
			m_mont = "" + month;
		}

		String m_date;

		m_date = m_day + "/" + m_mont + "/" + year;
		txtData.setText(m_date);

		iPend = 2;
		Log.d(LOG_ID, "Carregando 5");
		Load();
	}

	/**
	 * Only acts for a positive Func_code. It sends DISCONNECT and at once sets Logged and
	 * Func_code to 0, without waiting for the server.
	 */
	private void resetLogin() {
		SharedPreferences preferences = getSharedPreferences(
				this.getString(R.string.app_name), MODE_PRIVATE);
		int idfunc = preferences.getInt("Func_code", 0);

		if (idfunc > 0) {
			RequestParams params = new RequestParams();
			mDeviceID = util.getIMEI(this);

			String m_idfunc = "" + idfunc;
			params.add("FUNC", "DISCONNECT");
			params.add("IMEI", mDeviceID);
			params.add("IDFUNC", m_idfunc);

			EnviaDados(url, params);

			Log.d(LOG_ID, "Salvando Logged: 0");
			SharedPreferences preferences2 = getSharedPreferences(
					this.getString(R.string.app_name), MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences2.edit();

			editor.putInt("Logged", 0);
			editor.putInt("Func_code", 0);

			// apply writes in the background, so finish() right after it in the logout handler
			// does not wait for the write.
			editor.apply();

		}
	}

	/**
	 * Only a positive Func_code counts as logged in; 0 and -1 both start login.
	 */
	private boolean checkLogin() {
		SharedPreferences preferences = getSharedPreferences(
				this.getString(R.string.app_name), MODE_PRIVATE);
		int iLogged = preferences.getInt("Func_code", 0);

		if (iLogged > 0)
			return true;
		else
			return false;
	}

	/**
	 * Returns true only when Logged equals today's yyyyMMdd integer and Func_code is non-zero;
	 * otherwise it starts LoginActivity with request 300 and returns false.
	 */
	private boolean isLogged() {

		Intent in2 = null;

		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		Date date = new Date();
		int m_data = Integer.parseInt(df.format(date));

		SharedPreferences preferences = getSharedPreferences(
				this.getString(R.string.app_name), MODE_PRIVATE);
		int iLogged = preferences.getInt("Logged", 0);

		int idfunc = preferences.getInt("Func_code", 0);

		Log.d(LOG_ID, "Verificando Logged: " + m_data+ " iLogged: "+iLogged);
		
		if ((iLogged == m_data) && (idfunc != 0)) 
		{
			return true;
		}
		else
		{
			in2 = new Intent(getApplicationContext(), LoginActivity.class);
			startActivityForResult(in2, 300);
			return false;
		}
	}

}
