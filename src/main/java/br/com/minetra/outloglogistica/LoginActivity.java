/*
 * The activity gates the app behind a login. From API 23 on, it walks a fixed list of runtime
 * permissions one at a time before building the form; on older releases it builds the form at
 * once. If a positive employee code is already stored in SharedPreferences, it jumps straight to
 * MainActivity. Otherwise a valid code and password are posted with the device ID through
 * LoopjHttpClient. The JSON reply either saves the session and opens MainActivity, or shows the
 * server's message in a dialog. Continue() must run before any login attempt, because it binds the
 * views and reads the device ID that the request uses.
 */
package br.com.minetra.outloglogistica;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	private static final String LOG_ID = "LoginActivity";

	JSONParser jParser = new JSONParser();

	private Util util;

	/**
	 * Static, so the response handler and the later dialog click listener read the same values.
	 * They also outlive a single request and the activity instance, and start as 0 and null.
	 */
	static int success;
	static String message;
	private ProgressDialog pDialog;

	/**
	 * Server endpoint read from resources in onCreate; every login request is posted here.
	 */
	private String defaultUploadWebsite;
	/**
	 * Set only in Continue() when no stored login exists; it is shown on screen and sent as the
	 * IMEI parameter.
	 */
	private String mDeviceID;
	/**
	 * Colour string from resources, passed to Color.parseColor for dialog title backgrounds, so it
	 * must be in a format parseColor accepts or dialog creation throws.
	 */
	private String baseColor;

	// UI references.
	private EditText mCodeView;
	private EditText mPasswordView;

	/**
	 * Each permission gets its own request code so onRequestPermissionsResult can tell which
	 * single permission the answer belongs to.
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
	private static final int REQUEST_PERMISSION_CAMERA = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// Resources are read before the permission chain starts, because Continue() and the
		// response dialogs rely on these fields.
		defaultUploadWebsite = getString(R.string.app_url);
		baseColor = getString(R.string.baseColor);

		// Before Android 6.0 (API 23) declared permissions are granted at install, so the form is
		// built immediately. From API 23, Permissions() calls Continue() only after all ten checks
		// pass.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Permissions();
		}else {
			Continue();
		}
	}

	/**
	 * Builds the screen only after permissions are settled. It can be reached from onCreate or
	 * from the last step of Permissions().
	 */
	void Continue(){
		// Set up Login form.
		mCodeView = (EditText) findViewById(R.id.idfunc);
		mPasswordView = (EditText) findViewById(R.id.password);
		mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// IME_NULL is the action id delivered for an Enter key press, so Enter submits
				// too. Returning true consumes the event.
				if (id == R.id.login_form || id == EditorInfo.IME_NULL) {
					attemptLogin();
					return true;
				}
				return false;
			}
		});
		// A stored positive code skips the form entirely. finish() removes this screen, so Back
		// from MainActivity does not return to it.
		if(checkLogin()){
			Intent mainActivity = new Intent( getApplicationContext(), MainActivity.class );
			startActivityForResult( mainActivity, 400 );
			finish();
		}else {

			util = new Util();
			mDeviceID = util.getIMEI(LoginActivity.this);

			TextView mdeviceID;

			mdeviceID = (TextView) findViewById( R.id.func_imei);

			String imeiText = "IMEI: ";
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
				imeiText = "ID: ";
			}

			mdeviceID.setText( imeiText + mDeviceID);
			mdeviceID.setGravity(Gravity.CENTER_HORIZONTAL);
			mdeviceID.setTextSize(20);

			TextView mVersion;
			String versionName = "";
			// If the package lookup throws, the method returns before the version label and button
			// listeners are set up. The password field's editor action is already wired at that
			// point.
			try {
				versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			mVersion = (TextView) findViewById( R.id.version);
			mVersion.setText("Versão: " + versionName);
			mVersion.setGravity(Gravity.CENTER_HORIZONTAL);
			mVersion.setTextSize(16);

			Button mSignInButton = (Button) findViewById(R.id.autenticate);
			mSignInButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					attemptLogin();
				}
			});

			// Cancelling reports RESULT_CANCELED to whoever started this activity and closes it
			// without touching stored preferences.
			Button mCancelButton = (Button) findViewById(R.id.autenticate_cancel);
			mCancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		Log.d(LOG_ID, "onRequestPermissionsResult: " + requestCode);

		// Each request carries one permission, so only grantResults[0] is read. An empty result
		// array, as after an interrupted request, counts as a denial and closes the activity.
		switch (requestCode) {

			case REQUEST_PERMISSION_READ_PHONE_STATE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					Permissions();
				else {
					Toast.makeText( LoginActivity.this,"Permission PHONE Denied!", Toast.LENGTH_SHORT).show();
					finish();
				}
				break;

			case REQUEST_PERMISSION_ACCESS_FINE_LOCATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					Permissions();
				else {
					Toast.makeText(LoginActivity.this, "Permission GPS Denied!", Toast.LENGTH_SHORT).show();
					finish();
				}
				break;

			case REQUEST_PERMISSION_INTERNET:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				}else {
					Toast.makeText(LoginActivity.this, "Permission Internet Denied!", Toast.LENGTH_SHORT).show();
					finish();
				}
				break;

			case REQUEST_PERMISSION_RECEIVE_BOOT_COMPLETED:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					Permissions();
				else {
					Toast.makeText(LoginActivity.this, "Permission Boot Denied!", Toast.LENGTH_SHORT).show();
					finish();
				}
				break;

			case REQUEST_PERMISSION_WAKE_LOCK:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					Permissions();
				else {
					Toast.makeText(LoginActivity.this, "Permission Wake Denied!", Toast.LENGTH_SHORT).show();
					finish();
				}
				break;

			case REQUEST_PERMISSION_ACCESS_COARSE_LOCATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					Permissions();
				else {
					Toast.makeText(LoginActivity.this, "Permission Net Location Denied!", Toast.LENGTH_SHORT).show();
					finish();
				}
				break;

			case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					Permissions();
				else {
					Toast.makeText(LoginActivity.this, "Permission Write SD Denied!", Toast.LENGTH_SHORT).show();
					finish();
				}
				break;

			case REQUEST_PERMISSION_READ_EXTERNAL_STORAGE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					Permissions();
				else {
					Toast.makeText(LoginActivity.this, "Permission Read SD Denied!", Toast.LENGTH_SHORT).show();
					finish();
				}
				break;

			case REQUEST_PERMISSION_ACCESS_NETWORK_STATE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					Permissions();
				else {
					Toast.makeText(LoginActivity.this, "Permission Net State Denied!", Toast.LENGTH_SHORT).show();
					finish();
				}
				break;

			case REQUEST_PERMISSION_CAMERA:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					Permissions();
				else {
					Toast.makeText(LoginActivity.this, "Permission Camera Denied!", Toast.LENGTH_SHORT).show();
					finish();
				}
				break;
		}

	}

	/**
	 * Checks ten permissions in a fixed order and stops at the first denied one, requesting it
	 * alone and returning false. The grant callback calls this method again, which restarts from
	 * the top. Permissions already granted pass straight through, so each round advances one step.
	 * For example, if location is granted but phone state is denied, request code 1 is issued;
	 * after the user grants it, the next pass reaches INTERNET. Only a pass with nothing denied
	 * reaches Continue() and returns true, and the callers here ignore the return value.
	 */
	private boolean Permissions(){

		Log.d(LOG_ID, "Permissions");

		int permissionCheck1 = ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);

		if (permissionCheck1 == PackageManager.PERMISSION_DENIED){

			// The rationale flag is true after the user has already refused once. Instead of
			// asking again, a toast asks the user to reinstall and grant access, and the activity
			// closes.
			if (ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)){
				Toast.makeText(LoginActivity.this, "Favor Desinstalar e Instalar Novamente o Aplicativo Liberando os Acessos!", Toast.LENGTH_LONG).show();
				finish();
			}else{
				ActivityCompat.requestPermissions(LoginActivity.this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_ACCESS_FINE_LOCATION);
			}
			return false;
		}

		Log.d(LOG_ID, "ACCESS_FINE_LOCATION: " + permissionCheck1);

		int permissionCheck2 = ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.READ_PHONE_STATE);

		if (permissionCheck2 == PackageManager.PERMISSION_DENIED){
			if (ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, Manifest.permission.READ_PHONE_STATE)){
				Toast.makeText(LoginActivity.this, "Favor Desinstalar e Instalar Novamente o Aplicativo Liberando os Acessos!", Toast.LENGTH_LONG).show();
				finish();
			}else{
				ActivityCompat.requestPermissions(LoginActivity.this,new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_PERMISSION_READ_PHONE_STATE);
			}
			return false;
		}

		Log.d(LOG_ID, "READ_PHONE_STATE: " + permissionCheck2);

		// INTERNET, RECEIVE_BOOT_COMPLETED, WAKE_LOCK and ACCESS_NETWORK_STATE are
		// normal-protection permissions. The platform grants them at install when they are
		// declared in the manifest, so these checks then pass without a prompt.
		int permissionCheck3 = ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.INTERNET);

		if (permissionCheck3 == PackageManager.PERMISSION_DENIED){

			if (ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, Manifest.permission.INTERNET)){
				Toast.makeText(LoginActivity.this, "Favor Desinstalar e Instalar Novamente o Aplicativo Liberando os Acessos!", Toast.LENGTH_LONG).show();
				finish();
			}else{
				ActivityCompat.requestPermissions(LoginActivity.this,new String[]{Manifest.permission.INTERNET}, REQUEST_PERMISSION_INTERNET);
			}
			return false;
		}

		Log.d(LOG_ID, "INTERNET: " + permissionCheck3);

		int permissionCheck4 = ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.RECEIVE_BOOT_COMPLETED);

		if (permissionCheck4 == PackageManager.PERMISSION_DENIED){

			if (ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, Manifest.permission.RECEIVE_BOOT_COMPLETED)){
				Toast.makeText(LoginActivity.this, "Favor Desinstalar e Instalar Novamente o Aplicativo Liberando os Acessos!", Toast.LENGTH_LONG).show();
				finish();
			}else{
				ActivityCompat.requestPermissions(LoginActivity.this,new String[]{Manifest.permission.RECEIVE_BOOT_COMPLETED}, REQUEST_PERMISSION_RECEIVE_BOOT_COMPLETED);
			}
			return false;
		}

		Log.d(LOG_ID, "RECEIVE_BOOT_COMPLETED: " + permissionCheck4);

		int permissionCheck5 = ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.WAKE_LOCK);

		if (permissionCheck5 == PackageManager.PERMISSION_DENIED){
			if (ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, Manifest.permission.WAKE_LOCK)){
				Toast.makeText(LoginActivity.this, "Favor Desinstalar e Instalar Novamente o Aplicativo Liberando os Acessos!", Toast.LENGTH_LONG).show();
				finish();
			}else{
				ActivityCompat.requestPermissions(LoginActivity.this,new String[]{Manifest.permission.WAKE_LOCK}, REQUEST_PERMISSION_WAKE_LOCK);
			}
			return false;
		}

		Log.d(LOG_ID, "WAKE_LOCK: " + permissionCheck5);

		int permissionCheck6 = ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION);

		if (permissionCheck6 == PackageManager.PERMISSION_DENIED){

			if (ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)){
				Toast.makeText(LoginActivity.this, "Favor Desinstalar e Instalar Novamente o Aplicativo Liberando os Acessos!", Toast.LENGTH_LONG).show();
				finish();
			}else{
				ActivityCompat.requestPermissions(LoginActivity.this,new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSION_ACCESS_COARSE_LOCATION);
			}
			return false;
		}

		Log.d(LOG_ID, "ACCESS_COARSE_LOCATION: " + permissionCheck6);

		int permissionCheck7 = ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck7 == PackageManager.PERMISSION_DENIED){

			if (ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
				Toast.makeText(LoginActivity.this, "Favor Desinstalar e Instalar Novamente o Aplicativo Liberando os Acessos!", Toast.LENGTH_LONG).show();
				finish();
			}else{
				ActivityCompat.requestPermissions(LoginActivity.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE);
			}
			return false;
		}

		Log.d(LOG_ID, "WRITE_EXTERNAL_STORAGE: " + permissionCheck7);

		int permissionCheck8 = ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);

		if (permissionCheck8 == PackageManager.PERMISSION_DENIED){

			if (ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)){
				Toast.makeText(LoginActivity.this, "Favor Desinstalar e Instalar Novamente o Aplicativo Liberando os Acessos!", Toast.LENGTH_LONG).show();
				finish();
			}else{
				ActivityCompat.requestPermissions(LoginActivity.this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_READ_EXTERNAL_STORAGE);
			}
			return false;
		}

		Log.d(LOG_ID, "READ_EXTERNAL_STORAGE: " + permissionCheck8);

		int permissionCheck9 = ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.ACCESS_NETWORK_STATE);

		if (permissionCheck9 == PackageManager.PERMISSION_DENIED){

			if (ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, Manifest.permission.ACCESS_NETWORK_STATE)){
				Toast.makeText(LoginActivity.this, "Favor Desinstalar e Instalar Novamente o Aplicativo Liberando os Acessos!", Toast.LENGTH_LONG).show();
				finish();
			}else{
				ActivityCompat.requestPermissions(LoginActivity.this,new String[]{Manifest.permission.ACCESS_NETWORK_STATE}, REQUEST_PERMISSION_ACCESS_NETWORK_STATE);
			}
			return false;
		}

		Log.d(LOG_ID, "ACCESS_NETWORK_STATE: " + permissionCheck9);

		int permissionCheck10 = ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.CAMERA);

		if (permissionCheck10 == PackageManager.PERMISSION_DENIED){

			if (ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, Manifest.permission.CAMERA)){
				Toast.makeText(LoginActivity.this, "Favor Desinstalar e Instalar Novamente o Aplicativo Liberando os Acessos!", Toast.LENGTH_LONG).show();
				finish();
			}else{
				ActivityCompat.requestPermissions(LoginActivity.this,new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_CAMERA);
			}
			return false;
		}

		Log.d(LOG_ID, "ACCESS_NETWORK_STATE: " + permissionCheck10);

		Continue();

		return true;
	}

	/**
	 * Preferences are keyed by the app_name string. A missing Func_code reads as 0, so only a
	 * stored positive code counts as logged in. saveLogged with an empty code writes 0, which logs
	 * the user out for the next check.
	 */
	private boolean checkLogin() {
		SharedPreferences sp = LoginActivity.this.getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
		return (sp.getInt("Func_code", 0) > 0);
	}

	/**
	 * Validates locally before any network call. The code must be non-empty, and the password must
	 * be longer than four characters: "abcd" is rejected and "abcde" accepted. Only the first
	 * failing check shows a dialog and takes focus; a pass hands off to getLogin().
	 */
	private void attemptLogin() {

		mCodeView.setError(null);
		mPasswordView.setError(null);

		String idfunc = mCodeView.getText().toString();
		String password = mPasswordView.getText().toString();
		boolean cancel = false;

		Log.d(LOG_ID,"Verificando codigo: " + idfunc);

		// Check for a valid idfunc code, if the user entered one.
		if (TextUtils.isEmpty(idfunc)) {
			Log.d(LOG_ID,"Código em Branco");
			Show(getString(R.string.error_field_required));
			mCodeView.requestFocus();
			cancel = true;
		}

		if (!cancel) {
			Log.d(LOG_ID,"Verificando Senha - Empty: " + TextUtils.isEmpty(password) + " Valid: " + isPasswordValid(password));

			// The empty test is checked first, so an empty password never reaches the length rule
			// on its own.
			if (TextUtils.isEmpty(password) || !isPasswordValid(password)) {
				Log.d(LOG_ID,"Senha Incorreta");
				Show(getString(R.string.error_invalid_password));
				mPasswordView.requestFocus();
				cancel = true;
			}
		}

		Log.d(LOG_ID,"cancel: " + cancel);

		if (!cancel) {
			getLogin();
		}
	}

	/**
	 * Writes the whole session in one editor and commits with apply(), which persists in the
	 * background, and always returns true. A non-empty idfunc must be numeric text, or
	 * Integer.parseInt throws NumberFormatException before anything is written.
	 */
	private boolean saveLogged(final String idfunc, final String name, final String date, final String url, final int maps) {

		SharedPreferences.Editor peditor = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE).edit();

		// Locale.ENGLISH keeps the digits ASCII whatever the device locale, so parseInt accepts
		// the result. Year, month and day are concatenated into a single int, so a later day
		// always compares larger.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
		String todayDate = format.format(new Date());
		int nDay = Integer.parseInt(todayDate);

		Log.d(LOG_ID,"Salvando Logged: " + nDay);

		peditor.putInt("Logged" , nDay);
		// An empty code clears the stored login
		peditor.putInt("Func_code" , TextUtils.isEmpty(idfunc) ? 0 : Integer.parseInt(idfunc));
		peditor.putString("Name" , name);
		peditor.putString("Date" , date);
		peditor.putString("URL" , url);
		peditor.putInt("MAPS" , maps);
		peditor.apply();

		return true;
	}

	private boolean isPasswordValid(String password) {
		return password.length() > 4;
	}

	/**
	 * Reads the fields again rather than taking them from attemptLogin. mDeviceID comes from
	 * Continue(), so this must run after the form has been built.
	 */
	private void getLogin(){

		RequestParams params = new RequestParams();

		String idfunc = mCodeView.getText().toString();
		String pwd = mPasswordView.getText().toString();

		params.put("FUNC", "AUTENTICATE");
		params.put("IDFUNC", idfunc);
		params.put("PWD", pwd);
		params.put("IMEI", mDeviceID);

		SendRegister(defaultUploadWebsite, params);
	}

	/**
	 * Generic notice dialog titled with the app name. The OK button only dismisses it, leaving the
	 * form as it was.
	 */
	private void Show(String msg) {

		TextView myMsg = new TextView(this);
		myMsg.setText(R.string.app_name);
		myMsg.setBackgroundResource(R.drawable.gradiente);
		myMsg.setPadding(10, 10, 10, 10);
		myMsg.setGravity(Gravity.CENTER);
		myMsg.setTextSize(22);
		myMsg.setTextColor(Color.BLUE);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCustomTitle(myMsg);
		builder.setMessage(msg);
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		builder.show();


	}

	private String appList(){

		PackageManager pacman = getPackageManager();
		List<PackageInfo> packs = pacman.getInstalledPackages(0);
		String apps = "";
		for (int i = 0; i < packs.size(); i++) {
			PackageInfo p = packs.get(i);
			if ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 1) {
				apps = apps + p.applicationInfo.loadLabel(pacman).toString() + ",";
			}
		}

		Log.d(LOG_ID,"Lista: " + apps);

		return apps;
	}

	/**
	 * Posts asynchronously, and Loopj delivers the callbacks on the thread that created the
	 * handler, here the UI thread, so dialogs and finish() can be called directly inside them.
	 */
	private void SendRegister(final String uploadWebsite, final RequestParams requestParams) {

		Log.d(LOG_ID,"url: " + uploadWebsite);

		// The code is read from the field when the request is sent, and that is the value saved
		// on success.
		final String idfunc = mCodeView.getText().toString();
		LoopjHttpClient.post(uploadWebsite, requestParams, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
				// Initiated the request
				Log.d(LOG_ID,"onStart");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

				// Successfully got a response
				Log.d(LOG_ID,"onSuccess");
				LoopjHttpClient.debugLoopJ(LOG_ID, "sendLocationDataToWebsite - success", uploadWebsite, requestParams, responseBody, headers, statusCode, null);

				// A null body ends handling silently: no dialog appears and the form stays open.
				if(responseBody != null) {

					String response = new String(responseBody);

					// Preset so a reply without a message key still shows text in the error
					// dialog.
					LoginActivity.message = "Mensagem não identificada";

					// Text that is not a JSON object is only logged, and the user sees nothing.
					// Inside, the inner catch stops reading at the first missing or mistyped key
					// but keeps what was read before it.
					try {
						JSONObject jsonObject = new JSONObject(response);

						String name = "";
						String date = "";
						String url = "";
						int maps = 0;

						try {
							Log.d(LOG_ID,"Retorno: " + jsonObject.toString());

							// Without a success key, the static value from an earlier reply, or
							// its initial 0, is used for the decision below.
							if(jsonObject.has("success"))
								LoginActivity.success = jsonObject.getInt("success");

							if(jsonObject.has("message"))
								LoginActivity.message = jsonObject.getString("message");

							if(jsonObject.has("name"))
								name = jsonObject.getString("name");

							if(jsonObject.has("date"))
								date = jsonObject.getString("date");

							if(jsonObject.has("url"))
								url = jsonObject.getString("url");

							// Worked case: {"success":1,"name":"A","MAPS":"x"} makes getInt throw
							// on MAPS. maps stays 0, but success is already 1, so the user is
							// still logged in.
							if(jsonObject.has("MAPS"))
								maps = jsonObject.getInt("MAPS");

						} catch (JSONException e) {
							e.printStackTrace();
						}

						// Only success code 1 logs the user in; every other code shows the message
						if (success == 1) {
							// The code saved is the one captured when the request was sent, not
							// the field's current text.
							saveLogged(idfunc, name, date, url, maps);

							Intent mainActivity = new Intent( getApplicationContext(), MainActivity.class );
							startActivityForResult( mainActivity, 100 );
							finish();

						} else {

							AlertDialog.Builder builder = new AlertDialog.Builder( LoginActivity.this );

							TextView myMsg = new TextView(LoginActivity.this);
							myMsg.setText(R.string.app_name);
							myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
							myMsg.setTextSize(20);
							myMsg.setTextColor(Color.WHITE);
							// Reuses the resource colour; a value parseColor cannot read throws
							// here and no dialog appears.
							myMsg.setBackgroundColor(Color.parseColor(baseColor));

							builder.setCustomTitle(myMsg);
							builder.setMessage(LoginActivity.message);
							builder.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {

											// Handling is keyed on the reply code. Code 4 wipes
											// the stored session and closes with RESULT_CANCELED;
											// 3 moves focus to the password; 0 and 2 move it to
											// the code field. Any other code just dismisses the
											// dialog.
											if(LoginActivity.success == 4){
												saveLogged("", "", "", "", 0);
												setResult(RESULT_CANCELED);
												finish();
											}else if(LoginActivity.success == 3){
												mPasswordView.requestFocus();
											}else if(LoginActivity.success == 0 || LoginActivity.success == 2){
												mCodeView.requestFocus();
											}

										}
									});

							AlertDialog dlg = builder.show();
							// The message view exists only after show() has built the dialog, so
							// this lookup has to follow it.
							TextView messageText = (TextView) dlg.findViewById(android.R.id.message);
							messageText.setGravity(Gravity.CENTER);

						}

					} catch (JSONException e) {
						Log.e(LOG_ID, "Error parsing data " + e.toString());
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

				// Response failed :(
				Log.d(LOG_ID,"onFailure");
				// Reached for HTTP error statuses and connection problems alike; the status code
				// and throwable are only logged, not shown to the user.
				LoopjHttpClient.debugLoopJ(LOG_ID, "sendLocationDataToWebsite - failure", uploadWebsite, requestParams, errorResponse, headers, statusCode, e);

				AlertDialog.Builder builder = new AlertDialog.Builder( LoginActivity.this );

				TextView myMsg = new TextView(LoginActivity.this);
				myMsg.setText(R.string.app_name);
				myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
				myMsg.setTextSize(20);
				myMsg.setTextColor(Color.WHITE);
				myMsg.setBackgroundColor(Color.parseColor(baseColor));

				builder.setCustomTitle(myMsg);
				builder.setMessage("Falha na Conexão");
				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							// Any transport failure closes the login screen with RESULT_CANCELED
							// once OK is pressed.
							public void onClick(DialogInterface dialog, int which) {
								setResult(RESULT_CANCELED);
								finish();
							}
						});

				AlertDialog dlg = builder.show();
				TextView messageText = (TextView) dlg.findViewById(android.R.id.message);
				messageText.setGravity(Gravity.CENTER);
			}

			@Override
			public void onRetry(int retryNo) {
				// Request was retried
				Log.d(LOG_ID,"onRetry: " + retryNo);
			}

			@Override
			public void onFinish() {
				Log.d(LOG_ID,"onFinish");
				// Request completed
			}
		});
	}

	/**
	 * Only logs the codes. The request codes 100 and 400 used above are not distinguished, and
	 * nothing is read from data.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		Log.d(LOG_ID,"resultCode: " + resultCode);
		Log.d(LOG_ID,"requestCode: " + requestCode);
	}
}
