/*
 * Keeps a local copy of one connected product's hammam and sauna state, refreshes it from a web
 * server and sends user commands back, publishing the state through a LiveData. startSession
 * creates a fresh ProductStatus and change map, then a single CountDownTimer drives the loop: each
 * time it fires it either GETs the state (no change queued) or POSTs the queued key/value changes,
 * then reschedules itself. Command methods edit the ProductStatus at once, store the encoded value
 * under its server key, publish the state and restart the timer at a shorter interval so the
 * change goes out soon. GET responses are parsed key by key into the ProductStatus, and the last
 * reported connection time decides whether the product is online and whether it has reported since
 * the last command. Two static methods register and remove a product on the server independently
 * of any session.
 */
package com.bravizo.effeecc.repositories;

import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.bravizo.effeecc.app.EndPoints;
import com.bravizo.effeecc.app.MyApplication;
import com.bravizo.effeecc.helper.DebugLog;
import com.bravizo.effeecc.models.ProductStatus;
import com.bravizo.effeecc.models.ProductWeb;
import com.bravizo.effeecc.models.User;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ProductFeedRepo over HTTP with Volley; one instance serves one product at a time,
 * since startSession replaces product, prodStatus and updatesDict.
 */
public class WebProductsRepo implements ProductFeedRepo
{
	/**
	 * Observers receive the same ProductStatus instance every time, changed in place, not a copy.
	 */
	private final MutableLiveData<ProductStatus> updated = new MutableLiveData<>();

	@Override
	public LiveData<ProductStatus> getUpdate()
	{
		return updated;
	}

	/**
	 * setValue must run on the main thread; here it is reached from the command methods and the
	 * GET listener.
	 */
	private void update(ProductStatus st)
	{
		updated.setValue(st);
	}

	/**
	 * Text the server sends instead of a number when a temperature reading fails; handleMisure
	 * turns it into kTempError (-1).
	 */
	private final String kValueError	= "_Err_";
	private final byte kTempError		= (byte) -1;
	/**
	 * Delay in ms before the next poll or post when the user has not just issued a command.
	 */
	private final int kPollingInterval = 7000;

	/**
	 * Shorter delay used after a command: each new command restarts it, so commands less than 3 s
	 * apart go out in one post that carries only the latest value per key.
	 */
	private final int kPostUpdateInterval = 3000;

	@Override
	public void getAll(final ResultHandler<List<ProductWeb>> res)
	{

	}

// COMMANDS //////////////////////////////////////////////////////

	@Override
	public void getStatus()
	{
		// Only starts the asynchronous fetch; the result arrives through getUpdate().
		requestProductStatus();
	}

	@Override
	public void setOnOff(ButtonAction button, Boolean value, ResultHandler<Boolean> res)
	{
		// Each case sets one flag and re-encodes the whole 16-character string for its group (S1
		// hammam, S2 sauna), because the post sends all of a group's flags as one value.
		switch(button){
			case panelOnOff:
				prodStatus.hammamPanelOn = value;
				// Switching the panel off also clears steam, light, cromo, mood and fan;
				// hammamGV2Pause is left as it is, so the encoded S1 may still carry the pause
				// bit.
				if(value == false){			// tutto off
					prodStatus.hammamGV2Status	 = value;
					prodStatus.hammamLightStatus	 = value;
					prodStatus.hammamCromoStatus	 = value;
					prodStatus.hammamMoodStatus = value;
					prodStatus.hammamFanStatus	 = value;
				}
				updatesDict.put(kStateHammam, getStatusString(kStateHammam));		// aggiorna sintesi
				break;

			// Hammam /////////////////

			case steamOnOff:
				prodStatus.hammamGV2Status = value;
				updatesDict.put(kStateHammam, getStatusString(kStateHammam));		// aggiorna sintesi
				break;

			case lightOnOff:
				prodStatus.hammamLightStatus = value;
				updatesDict.put(kStateHammam, getStatusString(kStateHammam));		// aggiorna sintesi
				break;

			case cromoOnOff:
				prodStatus.hammamCromoStatus = value;
				updatesDict.put(kStateHammam, getStatusString(kStateHammam));		// aggiorna sintesi
				break;

			case moodOnOff:
				prodStatus.hammamMoodStatus = value;
				updatesDict.put(kStateHammam, getStatusString(kStateHammam));		// aggiorna sintesi
				break;

			case warmOnOff:
				prodStatus.hammamFanStatus = value;
				updatesDict.put(kStateHammam, getStatusString(kStateHammam));		// aggiorna sintesi
				break;

			// Sauna /////////////////

			case saunaOnOff:
				prodStatus.saunaStatus = value;
				updatesDict.put(kStateSauna, getStatusString(kStateSauna));		// aggiorna sintesi
				break;

			case saunaIrOnOff:
				prodStatus.saunaIrStatus = value;
				updatesDict.put(kStateSauna, getStatusString(kStateSauna));		// aggiorna sintesi
				break;

			case saunaLightOnOff:		// CASO speciale se attiva togli il cromo
				prodStatus.saunaLightStatus = value;
				// For products other than codes 17 and 3, light and cromo exclude each other:
				// turning the light on turns cromo off, turning it off leaves cromo untouched.
				if((product.getCode() != 17) && (product.getCode() != 3)){
					if(prodStatus.saunaLightStatus == true)
						prodStatus.saunaCromoStatus = false;
				}
				updatesDict.put(kStateSauna, getStatusString(kStateSauna));		// aggiorna sintesi
				break;

			case saunaCromoOnOff:		// se attivo il cromo spegne la luce (non per il codice 17)
				prodStatus.saunaCromoStatus = value;
				// For products other than code 17, turning cromo on turns the sauna light off; for
				// code 17 only the cromo flag changes.
				if(product.getCode() != 17){
					if(product.getCode() == 17){
						if(prodStatus.saunaCromoLoop == 0)
							prodStatus.saunaLightStatus = value;
					}
					else{
						if(prodStatus.saunaCromoStatus == true)
							prodStatus.saunaLightStatus = false;
					}
				}
				updatesDict.put(kStateSauna, getStatusString(kStateSauna));		// aggiorna sintesi
				break;

			case saunaMoodOnOff:
				prodStatus.saunaMoodStatus = value;
				updatesDict.put(kStateSauna, getStatusString(kStateSauna));		// aggiorna sintesi
				break;

			// Buttons without a case here return before the activation time, the timer and the
			// result handler are touched.
			default:
				return;
		}

		// The command time lets checkProductOffline set isUpdated back to true only once the
		// product reports a connection later than this moment.
		lastActivationTime = new Date();
		prodStatus.isUpdated = false;
		// Publishing before the post shows the change at once; the next GET after the post
		// replaces it with what the product reports.
		update(prodStatus);
		// Replaces the pending poll so the queued change is posted after 3 s rather than at the
		// next 7 s poll.
		startTimer(kPostUpdateInterval);

		res.onSuccess(true);
	}

	@Override
	public void setScene(ButtonAction btn, int scene, ResultHandler<Boolean> res)
	{
		switch (btn)
		{
			case cromoChange:
				// The cast keeps the low 8 bits, so a scene above 127 is stored negative while the
				// posted S7 string keeps the full number.
				prodStatus.hammamCromoLoop = (byte) scene;
				updatesDict.put(kCromoLoopHammam, String.valueOf(scene));
				break;
			case saunaCromoChange:
				// For codes 3 and 17 a cromo scene change also sends S2 with cromo forced on,
				// built here instead of through getStatusString; the prodStatus flags themselves
				// stay unchanged. Code 3 sends mood as 0 and keeps the light bit, code 17 sends
				// light as 0 and keeps mood.
				if(product.getCode() == 3){
					String sStRemote		= (prodStatus.saunaPanelOn	== true ? "1":"0");
					String sIrStatus 		= (prodStatus.saunaIrStatus	== true ? "1":"0");
					String sBiosauna	 	= (prodStatus.saunaBiosauna	== true ? "1":"0");
					String sLightStatus 	= (prodStatus.saunaLightStatus	== true ? "1":"0");
					String sStStatus 		= (prodStatus.saunaStatus	== true ? "1":"0");

					// mood sempre 0, cromo sempre 1
					String sBits = sStRemote + sIrStatus + "0" + sBiosauna + "1" + sLightStatus + sStStatus;
					// pad 16 bit
					while (sBits.length() < 16){
						sBits = "0" + sBits;
					}
					updatesDict.put(kStateSauna, sBits);
				}
				else if (product.getCode() == 17){
					String sStRemote	= (prodStatus.saunaPanelOn	== true ? "1":"0");
					String sIrStatus 	= (prodStatus.saunaIrStatus	== true ? "1":"0");
					String sStMood 		= (prodStatus.saunaMoodStatus == true ? "1":"0");
					String sBiosauna 	= (prodStatus.saunaBiosauna	== true ? "1":"0");
					String sStStatus 	= (prodStatus.saunaStatus	== true ? "1":"0");
					// cromo sempre 1, luce sempre 0
					String sBits 		= sStRemote + sIrStatus + sStMood + sBiosauna + "1" + "0" + sStStatus;
					// pad 16 bit
					while (sBits.length() < 16){
						sBits = "0" + sBits;
					}
					updatesDict.put(kStateSauna, sBits);
				}
				// Other product codes send only the S8 loop value.
				prodStatus.saunaCromoLoop = (byte) scene;
				updatesDict.put(kCromoLoopSauna, String.valueOf(scene));
				break;
		}

		// Same pending-command sequence as in setOnOff.
		lastActivationTime = new Date();
		prodStatus.isUpdated	= false;
		update(prodStatus);
		startTimer(kPostUpdateInterval);
	}

	@Override
	public void setSetpoint(ButtonAction button, ResultHandler<Boolean> res)
	{
		// Min, med and max pick index 0, 1 or 2 of the shared setpoint tables; the value goes out
		// as a decimal string under S4 (steam) or S5 (fan), the same ids handleState reads back.
		switch(button){
			// Hammam /////////////////
			case powerMin:
				prodStatus.hammamVapoSetpoint = ProductStatus.hammamSetpoints[0];
				updatesDict.put(kSetVapoHammam, String.valueOf(ProductStatus.hammamSetpoints[0]));		// aggiorna sintesi
				break;
			case powerMed:
				prodStatus.hammamVapoSetpoint = ProductStatus.hammamSetpoints[1];
				updatesDict.put(kSetVapoHammam, String.valueOf(ProductStatus.hammamSetpoints[1]));		// aggiorna sintesi
				break;
			case powerMax:
				prodStatus.hammamVapoSetpoint = ProductStatus.hammamSetpoints[2];
				updatesDict.put(kSetVapoHammam, String.valueOf(ProductStatus.hammamSetpoints[2]));		// aggiorna sintesi
				break;
			case warmPowerMin:
				prodStatus.hammamFanSetpoint = ProductStatus.warmSetpoints[0];
				updatesDict.put(kSetFanHammam, String.valueOf(ProductStatus.warmSetpoints[0]));		// aggiorna sintesi
				break;
			case warmPowerMed:
				prodStatus.hammamFanSetpoint = ProductStatus.warmSetpoints[1];
				updatesDict.put(kSetFanHammam, String.valueOf(ProductStatus.warmSetpoints[1]));		// aggiorna sintesi
				break;
			case warmPowerMax:
				prodStatus.hammamFanSetpoint = ProductStatus.warmSetpoints[2];
				updatesDict.put(kSetFanHammam, String.valueOf(ProductStatus.warmSetpoints[2]));		// aggiorna sintesi
				break;

		}

		lastActivationTime = new Date();
		prodStatus.isUpdated	= false;
		update(prodStatus);
		startTimer(kPostUpdateInterval);
	}

//////////////////////////////////////////////////
	private ProductWeb product;
	private ProductStatus prodStatus;

	/**
	 * Shared by polling and posting; every timer is created in startTimer, which cancels the
	 * previous one, so at most one countdown is pending.
	 */
	CountDownTimer infoRefreshTimer;
	/**
	 * Cleared by stopSession; onFinish checks it because a post's callback can still call
	 * startTimer after the session stopped, and the check stops that timer from polling or
	 * rescheduling.
	 */
	boolean activityVisible;

	@Override
	public void startSession(ProductWeb product)
	{
		activityVisible = true;
		this.product = product;
		// A fresh status and change map discard the previous session's state, including changes
		// not yet posted.
		prodStatus = new ProductStatus();

		updatesDict = new HashMap<>();
		// The timer starts before the first fetch, so polling goes on even if that fetch fails,
		// since the GET error path does not reschedule.
		startTimer(kPollingInterval);
		getStatus();
	}

	@Override
	public void stopSession()
	{
		activityVisible = false;
		// Only the timer is cancelled; requests already queued still complete and run their
		// listeners.
		if(infoRefreshTimer != null)
			infoRefreshTimer.cancel();
	}

//////////////////////////////////////////////////

	private String getStatusString(String kS)
	{
		// Builds seven flags into a bit string, most significant first, left-padded with zeros to
		// 16 characters; handleState reads the same positions back with base-2 parsing.
		String sStatus;

		switch (kS)
		{
			// Hammam /////////////////
			case kStateHammam:
				// From the least significant bit: panel, steam (GV2), pause, fan, light, cromo,
				// mood; e.g. panel, steam and light on gives 0010011, padded to 0000000000010011.
				sStatus = (prodStatus.hammamPanelOn	== true ? "1":"0");
				String sBits = (prodStatus.hammamGV2Status	== true ? "1":"0") + sStatus;	// 2 bit
				sStatus 		= (prodStatus.hammamGV2Pause	== true ? "1":"0");
				sBits = sStatus + sBits;	// 3bit
				sStatus 		= (prodStatus.hammamFanStatus	== true ? "1":"0");
				sBits 			= sStatus + sBits;	// 4 bit
				sStatus 		= (prodStatus.hammamLightStatus	== true ? "1":"0");
				sBits 			= sStatus + sBits;	// 5 bit
				sStatus 		= (prodStatus.hammamCromoStatus	== true ? "1":"0");
				sBits 			= sStatus + sBits;	// 6 bit
				sStatus 		= (prodStatus.hammamMoodStatus	== true ? "1":"0");
				sBits 			= sStatus + sBits;	// 7 bit
				// pad 16 bit
				while (sBits.length() < 16){
					sBits = "0" + sBits;
				}

				return sBits;

			// Sauna /////////////////
			case kStateSauna:
				// From the least significant bit: steam, light, cromo, biosauna, mood, IR, panel,
				// matching the masks in handleState case 2.
				sStatus = (prodStatus.saunaStatus			== true ? "1":"0");	// Sauna vapore
				sStatus 	= (prodStatus.saunaLightStatus	== true ? "1":"0") + sStatus;	// luce sauna
				sStatus 	= (prodStatus.saunaCromoStatus		== true ? "1":"0") + sStatus;	// cromo sauna
				sStatus 	= (prodStatus.saunaBiosauna		== true ? "1":"0") + sStatus;	// biosauna
				sStatus 	= (prodStatus.saunaMoodStatus		== true ? "1":"0") + sStatus;	// Mood
				sStatus 	= (prodStatus.saunaIrStatus			== true ? "1":"0") + sStatus;	// sauna Ir
				sStatus 	= (prodStatus.saunaPanelOn			== true ? "1":"0") + sStatus;	// Panel sauna

				// pad 16 bit
				while (sStatus.length() < 16){
					sStatus = "0" + sStatus;
				}
				return sStatus;
		}
		// Any other key yields an empty string; the callers here pass only kStateHammam or
		// kStateSauna.
		return "";
	}

	void startTimer(int millis)
	{
		if(infoRefreshTimer != null)
			infoRefreshTimer.cancel();

		// The countdown fires onFinish once after millis; the 1000 ms tick does nothing.
		infoRefreshTimer = new CountDownTimer(millis, 1000) {

			@Override
			public void onTick(long l) {}

			@Override
			public void onFinish() {

				if (!activityVisible) return;

				DebugLog.d("Effe ECC", "Refresh of product status");
				// A queued change takes priority over a poll; the state is fetched again on the
				// first run that finds the map empty.
				if(updatesDict.isEmpty())
					requestProductStatus();
				else
					postProductStatus();

				// Reschedules at the normal interval; after a post, its response or error replaces
				// this timer again.
				startTimer(kPollingInterval);
			}
		};

		infoRefreshTimer.start();
	}

	/**
	 * Posts the product with one module entry to the product endpoint; res is called once the
	 * request ends, and not at all when no user is stored.
	 */
	public static void registerProductToServer(ProductWeb prod, ResultHandler<Boolean> res)
	{
		// post a /API/Prodotto
		// Content-Type: application/json
		// autorizzazione: "Token " + Base64(id + ":" + token)

		User usr = MyApplication.getInstance().getPrefManager().getUser();
		if(usr == null) return;

		final String id = usr.getId();
		final String token = usr.getToken();

		String url = EndPoints.PRODUCT;
		DebugLog.d("Effe ECC", "endpoint: " + url);

		StringRequest postRequest = new StringRequest(Request.Method.POST, url,
			new Response.Listener<String>()
			{
				@Override
				public void onResponse(String response)
				{
					DebugLog.d("Effe ECC", "response: "+response);
					res.onSuccess(true);
				}
			},
			new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{
					// Errors carrying a response body are handled by status code; errors without
					// one only log the error class name.
					if(error.networkResponse != null && error.networkResponse.data != null) {
						DebugLog.d("Effe ECC", "Volley error: "+ error.getMessage() + ", code: " + error.networkResponse);
						switch(error.networkResponse.statusCode){
							// 400: parametri in json non validi o vuoti
							case 400:
								DebugLog.d("Effe ECC", "parametri json non validi o vuoti");
								break;
							// A 403 is logged as an expired token and clears the preference
							// manager's stored data.
							case 403:
								MyApplication.getInstance().getPrefManager().clear();
								DebugLog.d("Effe ECC", "token scaduto");
							break;
							// 500: errore di comunicazione col database
							case 500:
								DebugLog.d("Effe ECC", "errore comunicazione interna database");
								break;
						}

					}
					else{
						String errstr = error.getClass().getSimpleName();	//gets the class name without being dependent on the package name
						if (!TextUtils.isEmpty(errstr)) {
							DebugLog.d("Effe ECC", "Volley error: "+errstr);

						}
					}

					// Every error path ends in onFailure, after any status-specific handling.
					res.onFailure(new Exception(error.getMessage()));
				}
			}
		)
		{
			@Override
			public byte[] getBody()
			{
				// On a JSONException the body keeps only the fields added before it.
				JSONObject params = new JSONObject();
				try {
					params.put("SerialeProdotto", prod.getSerial());
					params.put("CodiceProdotto", prod.getCode());
					params.put("Descrizione", prod.getDescription());
					params.put("Utc", prod.getUtc());

					JSONArray ops = new JSONArray();

					// aggiungi moduli
					try {
						JSONObject modulo = new JSONObject();
						// The single module reuses the product serial as its own serial, with
						// module type code 1.
						modulo.put("SerialeModulo", prod.getSerial());
						modulo.put("CodiceTipoModulo", 0x01);
						ops.put(modulo);
					}
					catch (JSONException e) {
						DebugLog.e("Effe ECC", e.getMessage());
					}

					params.put("Moduli", ops);
				} catch (JSONException e) {
					DebugLog.e("Effe ECC", e.getMessage());
				}

				DebugLog.d("Effe ECC", "params: " + params.toString());
				// getBytes() without an argument uses the platform default charset, which is UTF-8
				// on Android.
				return params.toString().getBytes();
			}

			@Override
			public Map<String, String> getHeaders()
			{
				Map<String, String> headers = new HashMap<>();
				headers.put("Content-Type", "application/json");
				// Authorization is "Token " followed by Base64 of id:token in UTF-8; NO_WRAP keeps
				// the encoding on one line, as a header value must be.
				String hash = String.format("%s:%s", id, token);
				byte[] data = new byte[0];
				try {
					data = hash.getBytes("UTF-8");
				}
				catch (UnsupportedEncodingException e) {
					DebugLog.d("Effe ECC", e.getMessage());
				}
				String basic = String.format("Token %s", Base64.encodeToString(data, Base64.NO_WRAP));
				headers.put("Authorization", basic);    // "Token base64(id:token)"
				DebugLog.d("Effe ECC", "headers: " + headers.keySet());

				return headers;
			}
		};
		// This request's response is not stored in Volley's cache.
		postRequest.setShouldCache(false);
		MyApplication.getInstance().addToRequestQueue(postRequest);
	}

	/**
	 * Asks the server to remove the product with this serial; returns without calling res when no
	 * user is stored or the serial is null.
	 */
	public static void disconnectProduct(String prod_serial, ResultHandler<Boolean> res)
	{
		User usr = MyApplication.getInstance().getPrefManager().getUser();
		if(usr == null) return;
		if(prod_serial == null) return;

		final String id = usr.getId();
		final String token = usr.getToken();

		String url = EndPoints.DELETE_PRODUCT;
		DebugLog.d("ProductInfoActivity", "endpoint: " + url);

		StringRequest postRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>()
				{
					@Override
					public void onResponse(String response) {
						DebugLog.d("ProductInfoActivity", "sendRegistrationToServer response: "+response);
						res.onSuccess(true);
					}
				},
				new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						if (error.networkResponse != null && error.networkResponse.data != null) {
							DebugLog.d("Effe ECC", "Volley error: "+ error.getMessage() + ", code: " + error.networkResponse);
							switch (error.networkResponse.statusCode) {

								// A 403 clears the stored preferences, as in
								// registerProductToServer; other status codes only lead to
								// onFailure.
								case 403:
									MyApplication.getInstance().getPrefManager().clear();
									break;
							}
						}
						else {
							String errstr = error.getClass().getSimpleName();	//gets the class name without being dependent on the package name
							if (!TextUtils.isEmpty(errstr)) {
								DebugLog.d("Effe ECC", "Volley error: "+errstr);

							}
						}

						res.onFailure(new Exception(error.getMessage()));
					}
				}
		)
		{
			@Override
			protected Map<String,String> getParams()
			{
				Map<String,String> params = new HashMap<>();
				params.put("S", prod_serial);
				Log.e("ProductInfoActivity", "params: " + params.toString());
				return params;
			}

			@Override
			public Map<String, String> getHeaders()
			{
				Map<String, String> headers = new HashMap<String, String>();
				String hash = String.format("%s:%s", id, token);
				byte[] data = new byte[0];
				try {
					data = hash.getBytes("UTF-8");
				}
				catch (UnsupportedEncodingException e) {
					DebugLog.d("Effe ECC", e.getMessage());
				}
				String basic = String.format("Token %s", Base64.encodeToString(data, Base64.NO_WRAP));
				headers.put("Authorization", basic);    // "Token base64(id:token)"
				DebugLog.d("Effe ECC", "headers: " + headers.keySet());

				return headers;
			}
		};
		MyApplication.getInstance().addToRequestQueue(postRequest);
	}


	/**
	 * Starts at construction time; each command moves it forward.
	 */
	Date lastActivationTime = new Date();
	/**
	 * Queued changes, server key to value; a later command for the same key overwrites the earlier
	 * value before it is sent. Created by startSession, which must run before any command or timer
	 * run.
	 */
	Map<String, String> updatesDict;

	final int kLongPollingInterval = 7000;
	final int kOfflineIntervalMs = 180000;

	/**
	 * Each key is S followed by the state id that handleState decodes when the server sends it
	 * back.
	 */
	final String kStateHammam 		= "S1";
	final String kStateSauna 		= "S2";
	final String kSetVapoHammam			= "S4";
	final String kSetFanHammam			= "S5";
	final String kCromoLoopHammam			= "S7";
	final String kCromoLoopSauna			= "S8";

	/**
	 * Sends every queued change in one POST: "S" and "M" both carry the product serial and "P"
	 * holds one {K, V} object per map entry, in the map's unspecified order. E.g. after switching
	 * steam on with the panel on, P is [{K: S1, V: 0000000000000011}].
	 */
	void postProductStatus() {

		User usr = MyApplication.getInstance().getPrefManager().getUser();
		// Without a stored user nothing is posted and the map keeps its entries, so the timer,
		// rescheduled by onFinish, tries again.
		if(usr == null) return;

		final String id = usr.getId();
		final String token = usr.getToken();

		String url = EndPoints.UPD_PROD_STATE;
		DebugLog.d("Effe ECC", "endpoint: " + url);

		// What this post carries, so that its answer clears only these and not a newer command
		final Map<String, String> posted = new HashMap<>(updatesDict);
		JSONObject params = new JSONObject();
		try {

			// root
			params.put("S", product.getSerial());
			params.put("M", product.getSerial());

			// array json keypairs
			JSONArray arrJson = new JSONArray();

			// Multiple Keys -> Value
			for (Map.Entry<String, String> kvPair : updatesDict.entrySet()) {
				String k = kvPair.getKey();
				String v = kvPair.getValue();

				JSONObject jp = new JSONObject();
				jp.put("K", k);
				jp.put("V", v);
				arrJson.put(jp);
			}

			params.put("P", arrJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		DebugLog.e("Effe ECC", "PARAMS: " + params.toString());

		JsonObjectRequest postRequest = new JsonObjectRequest(
			Request.Method.POST, url, params,
			new Response.Listener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject response) {
					// response
					DebugLog.e("Effe ECC", "response: "+ response);
					// The posted changes are cleared here and also on error, so a failed post drops
					// them rather than retrying; a change made since stays for the next post.
					// Restarting the timer replaces the one that onFinish just scheduled.
					updatesDict.entrySet().removeAll(posted.entrySet());
					startTimer(kLongPollingInterval);
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// error
					if(error.networkResponse != null && error.networkResponse.data != null) {
						DebugLog.d("Effe ECC", "Volley error: " + error.getMessage() + ", code: " + error.networkResponse);
						// No status code gets special handling; every error goes on to clear the
						// posted entries.
						switch(error.networkResponse.statusCode){

							case 403:
								break;
						}
					}
					else{
						String errstr = error.getClass().getSimpleName();	//gets the class name without being dependent on the package name
						if (!TextUtils.isEmpty(errstr)) {
							DebugLog.d("Effe ECC", "Volley error: "+errstr);

						}
					}

					updatesDict.entrySet().removeAll(posted.entrySet());
					startTimer(kLongPollingInterval);
				}
			}
		) {
			@Override
			public Map<String, String> getHeaders()
			{
				Map<String, String> headers = new HashMap<String, String>();

				String hash = String.format("%s:%s", id, token);
				byte[] data = new byte[0];
				try {
					data = hash.getBytes("UTF-8");
				}
				catch (UnsupportedEncodingException e) {
					DebugLog.d("Effe ECC", e.getMessage());
				}
				String basic = String.format("Token %s", Base64.encodeToString(data, Base64.NO_WRAP));
				headers.put("Content-Type", "application/json; charset=utf-8");
				headers.put("Authorization", basic);    // "Token base64(id:token)"
				DebugLog.d("Effe ECC", "headers: " + headers.keySet());

				return headers;
			}
		};

		MyApplication.getInstance().addToRequestQueue(postRequest);
	}

	/**
	 * GETs the product's key/value list, with _ID_ in the endpoint replaced by the serial, parses
	 * it into prodStatus and publishes it.
	 */
	void requestProductStatus()
	{
		User usr = MyApplication.getInstance().getPrefManager().getUser();
		// With no user stored the fetch is skipped and observers get nothing new.
		if(usr == null) return;

		final String id = usr.getId();
		final String token = usr.getToken();

		String url = EndPoints.PRODUCT_STATE;
		url = url.replace("_ID_", product.getSerial());
		DebugLog.d("Effe ECC", "endpoint: " + url);

		// A JsonArrayRequest built from a URL and listeners only issues a GET.
		JsonArrayRequest postRequest = new JsonArrayRequest(url,
			new Response.Listener<JSONArray>()
			{
				@Override
				public void onResponse(JSONArray response)
				{
					DebugLog.d("Effe ECC", "response: "+response.toString());
					requestCompletedWithData(response);
					// Published even if parsing stopped partway, so observers see the keys applied
					// so far.
					update(prodStatus);
				}
			},
			new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{
					// Errors are only logged; prodStatus and observers stay as they were and the
					// running timer polls again.
					if(error.networkResponse != null && error.networkResponse.data != null) {
						DebugLog.d("Effe ECC", "Volley error: "+ error.getMessage() + ", code: " + error.networkResponse);
						switch(error.networkResponse.statusCode){

							case 403:
								break;
						}
					}
					else{
						String errstr = error.getClass().getSimpleName();	//gets the class name without being dependent on the package name
						if (!TextUtils.isEmpty(errstr)) {
							DebugLog.d("Effe ECC", "Volley error: "+errstr);

						}
					}
				}
			}
		) {

			@Override
			public Map<String, String> getHeaders()
			{
				Map<String, String> headers = new HashMap<String, String>();

				String hash = String.format("%s:%s", id, token);
				byte[] data = new byte[0];
				try {
					data = hash.getBytes("UTF-8");
				}
				catch (UnsupportedEncodingException e) {
					DebugLog.d("Effe ECC", e.getMessage());
				}
				String basic = String.format("Token %s", Base64.encodeToString(data, Base64.NO_WRAP));
				headers.put("Authorization", basic);    // "Token base64(id:token)"
				DebugLog.d("Effe ECC", "headers: " + headers.keySet());

				return headers;
			}
		};

		MyApplication.getInstance().addToRequestQueue(postRequest);
	}

	/**
	 * Each array element carries a "P" list of {K, V} pairs, and the key picks the handler: IP is
	 * logged, UA_UTC is the last connection time, and the prefixes A, S, C and M go to alarms,
	 * states, parameters and measures. Keys matching none are ignored.
	 */
	void requestCompletedWithData(JSONArray responseArray)
	{
		try
		{
			for (int i = 0; i < responseArray.length(); i++)
			{
				JSONObject responseObj = responseArray.getJSONObject(i);
				JSONArray statoPro = responseObj.getJSONArray("P");

				for (int j = 0; j < statoPro.length(); j++)
				{
					JSONObject kvObj = statoPro.getJSONObject(j);
					String arrK = kvObj.getString("K");
					String arrV = kvObj.getString("V");

					if(arrK.equals("IP")){	// IP
						DebugLog.d("Effe ECC", "Board IP addr: "+arrV);
					}
					else if(arrK.equals("UA_UTC")){	// UA_UTC
						DebugLog.d("Effe ECC", "Last update time: "+arrV);
						// Reset first so that an empty or unparseable time leaves it null, which
						// checkProductOffline treats as offline.
						prodStatus.lastConnectionTime = null;
						if(!arrV.equals("")) {
							// Day-month-year with 24-hour time, read as UTC.
							SimpleDateFormat spf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
							spf.setTimeZone(TimeZone.getTimeZone("UTC"));
							try {
								prodStatus.lastConnectionTime = spf.parse(arrV);
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}

						checkProductOffline();
					}
					else if(arrK.startsWith("A")){			// Alarm
						int alarmId = Integer.parseInt(arrK.substring(1));
						handleAlarm(alarmId, arrV);
					}
					else if(arrK.startsWith("S")){			// State
						// E.g. key S2 with value 0000000001000101 calls handleState(2, that
						// string).
						int stateId = Integer.parseInt(arrK.substring(1));
						handleState(stateId, arrV);
					}
					else if(arrK.startsWith("C")){			// Parameter C<id>_<index>
						// Parameter keys have the form C<id>_<index>, e.g. C3_2 calls
						// handleParam(3, 2, value); a key that does not split into exactly two
						// parts is skipped.
						String[] parts = arrK.substring(1).split("_");
						if(parts.length == 2) {
							handleParam(Integer.parseInt(parts[0]),	Integer.parseInt(parts[1]), arrV);
						}
					}
					else if(arrK.startsWith("M")){			// Misure
						int measureId = Integer.parseInt(arrK.substring(1));
						handleMisure(measureId, arrV);
					}
				}
			}
		} catch (JSONException e) {
			// A JSONException stops parsing at that pair; pairs handled earlier stay applied.
			DebugLog.e("Effe ECC", "json parsing error: "+ e.getMessage());
		}
	}

	/**
	 * Ids 0 to 2 are bit strings read in base 2, ids 4 to 8 decimal numbers stored as bytes; id 3
	 * and unknown ids are ignored.
	 */
	void handleState(int sId, String sVal)
	{
		int val;

		switch (sId)
		{
			case 0:
				val = Integer.parseInt(sVal, 2);

				// State 0 flags: bit 0 sets hammamDomoticOn, bit 1 sets degreeType to 1 or 0, bit
				// 5 sets saunaRemoteOn to 1 or 0.
				prodStatus.degreeType			= (byte) ((val & 0b00000010) > 0 ? 1 : 0);
				prodStatus.hammamDomoticOn		= (val & 0b00000001) > 0;
				prodStatus.saunaRemoteOn		= (byte) ((val & 0b00100000) > 0 ? 1 : 0);
				break;

			case 1:
				val = Integer.parseInt(sVal, 2);

				prodStatus.hammamPanelOn		= (val & 0b00000001) > 0;
				prodStatus.hammamGV2Status 		= (val & 0b00000010) > 0; 		// Goccia vapore
				prodStatus.hammamGV2Pause		= (val & 0b00000100) > 0; 		// Pause Goccia vapore
				prodStatus.hammamFanStatus		= (val & 0b00001000) > 0;		// ventilatore
				prodStatus.hammamLightStatus	= (val & 0b00010000) > 0;		// luce hammam
				prodStatus.hammamCromoStatus	= (val & 0b00100000) > 0;		// cromo hammam
				prodStatus.hammamMoodStatus		= (val & 0b01000000) > 0;		// Mood Leds
				break;

			case 2:
				val = Integer.parseInt(sVal, 2);

				prodStatus.saunaStatus 			= (val & 0b00000001) > 0;
				prodStatus.saunaLightStatus 	= (val & 0b00000010) > 0;
				prodStatus.saunaCromoStatus		= (val & 0b00000100) > 0;
				prodStatus.saunaBiosauna		= (val & 0b00001000) > 0;
				prodStatus.saunaMoodStatus 	= (val & 0b00010000) > 0;
				prodStatus.saunaIrStatus		= (val & 0b00100000) > 0;
				prodStatus.saunaPanelOn			= (val & 0b01000000) > 0;

				// For code 17 with cromo loop 0, the reported cromo bit is shown as the light and
				// cromo as off; it uses the saunaCromoLoop already held, which an S8 later in the
				// same response changes only afterwards.
				if( (product.getCode() == 17) && (prodStatus.saunaCromoLoop == 0) ){
					prodStatus.saunaLightStatus = prodStatus.saunaCromoStatus;
					prodStatus.saunaCromoStatus = false;
				}

				break;

			case 4:		//Setpoint vapore
				val = Integer.parseInt(sVal);
				// The cast keeps the low 8 bits, so 200 would be stored as -56.
				prodStatus.hammamVapoSetpoint = (byte) val;
				break;

			case 5:		//Setpoint ventilatore
				val = Integer.parseInt(sVal);
				prodStatus.hammamFanSetpoint = (byte) val;
				break;

			case 6:		//Setpoint sauna
				val = Integer.parseInt(sVal);
				prodStatus.saunaSetpoint = (byte) val;
				break;

			case 7:		//Loop cromo hammam
				val = Integer.parseInt(sVal);
				prodStatus.hammamCromoLoop = (byte) val;
				break;

			case 8:		//Loop cromo sauna
				val = Integer.parseInt(sVal);
				prodStatus.saunaCromoLoop = (byte) val;
				break;

			default:
				break;
		}
	}

	/**
	 * Sets isOnline from the age of lastConnectionTime and marks a pending command as applied once
	 * the product has reported after it.
	 */
	private void checkProductOffline()
	{
		// check connecion status
		if(prodStatus.lastConnectionTime != null){
			// Now comes from the phone's clock. E.g. a report 120000 ms old gives online and one
			// 200000 ms old offline; a report time ahead of the phone's clock gives a negative
			// difference and also counts as online.
			Date d = new Date();
			long diffInMs = d.getTime() - prodStatus.lastConnectionTime.getTime();
			// The product counts as online for 180000 ms (three minutes) after its last reported
			// connection.
			boolean isOnline = (diffInMs <= kOfflineIntervalMs);

			prodStatus.isOnline = isOnline;
		}
		else{
			// No known connection time counts as offline.
			prodStatus.isOnline = false;
		}

		// se non e' in update api, guarda se ha comunicato dopo

		if (prodStatus.isUpdated == false) {
			// Only this sets isUpdated back to true, and only when the product's reported
			// connection is later than the last command; the commands set it false.
			if (prodStatus.lastConnectionTime != null && prodStatus.lastConnectionTime.getTime() > lastActivationTime.getTime()) {
				prodStatus.isUpdated = true;
			}
		}
	}

	void handleAlarm(int aId, String sVal)
	{

	}

	void handleParam(int cId, int index, String sVal)
	{

	}

	/**
	 * M0 is the hammam temperature and M1 the sauna one; the error text becomes kTempError (-1),
	 * other values are parsed as decimal and cast to byte, and other ids are ignored.
	 */
	void handleMisure(int kMeas, String sVal)
	{
		switch(kMeas) {
			case 0:		//Misura temperatura vapore
				// contentEquals compares the characters, so the marker must match exactly, case
				// included.
				if(sVal.contentEquals(kValueError)){
					prodStatus.hammamCurrentTemp = kTempError;
				}
				else{
					prodStatus.hammamCurrentTemp = (byte) Integer.parseInt(sVal);
				}
				break;
			case 1:		//Misura temperatura sauna
				if(sVal.contentEquals(kValueError))
					prodStatus.saunaCurrentTemp = kTempError;
				else
					prodStatus.saunaCurrentTemp = (byte) Integer.parseInt(sVal);
				break;
		}
	}
}
