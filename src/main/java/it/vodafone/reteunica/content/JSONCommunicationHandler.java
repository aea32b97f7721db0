/*
 * Builds JSON request bodies for the server's named actions and sends each one as a single form
 * field over HTTP POST, or, in demo mode, reads a canned reply from the app's assets instead.
 * sendRequest is the entry point: it loads the API token from SharedPreferences when the static
 * copy is unset, picks a builder by request type, sends the body and parses the reply into a
 * JSONObject. When the reply reports a rejected token, it fetches a new token, stores it and calls
 * itself again. If the token reply instead carries a SessionId, stopAllTask cancels background
 * tasks and opens the number request screen. The token is static and so shared by all instances,
 * while the retry counter and renewal flag belong to one instance.
 */
package it.vodafone.reteunica.content;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import it.vodafone.reteunica.ReteunicaStatics;
import it.vodafone.reteunica.activities.NumberRequestActivity;
import it.vodafone.reteunica.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONCommunicationHandler
{
	private final String  TAG                      = getClass().getSimpleName();

	/**
	 * Shared by every instance. Null means not loaded yet: sendRequest then reads "apiToken" from
	 * the "Preferences" file, defaulting to an empty string, so after the first call it stays
	 * non-null until resetAPIToken clears it.
	 */
	private static String mToken;

	/**
	 * Counts request-timeout retries of the address book request in this instance. It is also sent
	 * to the server in that request's retry field, so the server sees which attempt it is.
	 */
	private int           mRetries                 = 0;
	private final int     MAX_NUM_RETRIES          = 3;
	/**
	 * Set once this instance has renewed its token. While true, a further "KO" token status makes
	 * sendRequest return null instead of asking again.
	 */
	private boolean       mTokenRenewed            = false;

	public static final String    JSON_STATUS_KEY_FIELD = "status";
	private static final String JSON_RUBRICA_RETRIES 		= "NumRichiesta";
	private static final String JSON_RUBRICA_FILTER_CONTACT_VALUE = "value";
	private static final String JSON_RUBRICA_REQUEST_TYPE   = "request-type";

	/**
	 * Used only in demo mode: buildGenericJsonRequest stores the asset file name under this key,
	 * and sendRequest reads it back to open "demofiles/<name>".
	 */
	private static final String JSON_DEMO_FILE_NAME       = "demo_file_name";

	/**
	 * Milliseconds: 30 seconds to connect and 300 seconds (five minutes) of socket read time for
	 * the main request; the token request uses 10 seconds for both.
	 */
	private final int     connectionTimeout        = 30000;
	private final int     receiveDataTimeout       = 300000;

	private final Context mCtx;

	// Json request names
	private static final String JSON_USSD_STRING        = "getUSSDList";
	private static final String JSON_TOKEN_STRING       = "getToken";
	private static final String JSON_RUBICA_STRING      = "getAllContact";

	private static final String JSON_RUBRICA_CHANGE_DATE_STRING      = "getAddressBookChangeDate";
	private static final String JSON_PRESENCE_STRING    = "getPresenceStatus";

	private static final String JSON_CELLS_STRING       = "getCells";
	private static final String JSON_CURRENT_CELL_STRING       = "getLocation";


	private static final String JSON_USSD_SESSION       = "getUSSDSessionStatus";

	private static final String JSON_AUTH_STRING        = "isCorporateID";
	private static final String JSON_USSD_SEND_STRING   = "sendUSSDString";
	private static final String JSON_AVAILABILITY       = "setReperibility";

	private static final String JSON_PROG_DURATA        = "deleteReperibility";

	// checkPin Json stuff
	private static final String JSON_CHECK_PIN_STRING   = "checkPin";

	private static final String JSON_REQUEST_PIN_STRING = "getPin";

	private static final String  JSON_USSD_SESSION_STATUS_SEND_KEY = "ussdString";

	public static final String  JSON_DELETE_AVAILABILITY_RESPONSE = "JDeleteReperibilityResponse";

	private static final String JSON_MOBILE_TYPE        = "mobileType";


	// Request types supported by this class
	public enum JsonRequestType
	{
		/**
		 * JSON_AVAILABILITY_STATE has no case in sendRequest's switch, so it reaches the default
		 * branch and gets null.
		 */
		JSON_CHECK_PIN, JSON_REQUEST_PIN, JSON_USSD, JSON_RUBRICA, JSON_RUBRICA_CHANGE_DATE, JSON_PRESENCE, JSON_HOMECELLS, JSON_AUTH, JSON_USSD_STRING, JSON_USSD_SESSION, JSON_AVAILABILITY, JSON_AVAILABILITY_STATE, JSON_DELETE_AVAILABILITY_PROG, JSON_CURRENTCELL
	}

	private static final String JSON_RUBRICA_TIMESTAMP      = "timestamp";
	/**
	 * Same key string as the address book timestamp, so both requests send their date under
	 * "timestamp".
	 */
	private static final String JSON_USSD_TIMESTAMP         = JSON_RUBRICA_TIMESTAMP;
	private static final String JSON_PRESENCE_ID            = "id";
	public static final String JSON_AVAILABILITY_RESPONSE  = "JSetReperibilityResponse";

	public static final String  PERIOD_FROM                 = "Periodo da";
	public static final String  PERIOD_TO                   = "Periodo a";

	public static final String  TIME_BAND_FROM              = "Fascia oraria da";
	public static final String  TIME_BAND_TO                = "Fascia oraria a";


	public static final String	DAY_MONDAY					= "fl_lun";
	public static final String	DAY_TUESDAY					= "fl_mar";
	public static final String	DAY_WEDNESDAY				= "fl_mer";
	public static final String	DAY_THURSDAY				= "fl_gio";
	public static final String	DAY_FRIDAY					= "fl_ven";
	public static final String	DAY_SATURDAY				= "fl_sab";
	public static final String	DAY_SUNDAY					= "fl_dom";



	public static final String JSON_AVAILABILITY_RESULT_FAILED	= "FALLITA";
	public static final String JSON_AVAILABILITY_RESULT_INSERTED = "INSERITA";

	/**
	 * Sent as mobileType, together with appVersion "1", in every non-demo request body.
	 */
	private static final String               MOBILE_TYPE         = "Android";

	/**
	 * The context is used for SharedPreferences, for reading demo assets, and by stopAllTask to
	 * start an activity.
	 */
	public JSONCommunicationHandler(final Context ctx)
	{
		mCtx = ctx;
	}

	/**
	 * Clears both the stored and the in-memory token. The next sendRequest reloads from
	 * preferences, finds no key and sends an empty token until a renewal or setToken supplies one.
	 */
	public void resetAPIToken()
	{
		SharedPreferences.Editor editor = mCtx.getSharedPreferences( "Preferences", Context.MODE_PRIVATE ).edit();
		editor.remove("apiToken");
		editor.apply();

		mToken = null;
	}

	/**
	 * Stores a caller-supplied token in memory and in preferences, so a fresh process picks it up
	 * on its next lazy load.
	 */
	public static void setToken( Context ctx, String token ) {
		mToken = token;

		SharedPreferences.Editor editor = ctx.getSharedPreferences( "Preferences", Context.MODE_PRIVATE ).edit();
		editor.putString( "apiToken", mToken );
		editor.apply();
	}

	/**
	 * Cancels, with interruption, every task in the three static task lists that is not already
	 * cancelled; each list is walked while holding its class's monitor and is skipped when null.
	 * It then opens NumberRequestActivity with the session id under the "sessionId" extra.
	 */
	public static void stopAllTask( Context context, String sessionID){

		synchronized (JsonAsyncTask.class) {

			if (JsonAsyncTask.taskList != null) {

				for (int i = 0; i < JsonAsyncTask.taskList.size(); i++) {

					JsonAsyncTask task = JsonAsyncTask.taskList.get(i);

					if (!task.isCancelled()) {
						task.cancel(true);
					}
				}
			}
		}


		synchronized ( UssdToServerAsyncTask.class ) {

			if (UssdToServerAsyncTask.taskList != null) {

				for (int i = 0; i < UssdToServerAsyncTask.taskList.size(); i++) {

					UssdToServerAsyncTask task = UssdToServerAsyncTask.taskList.get(i);

					if (!task.isCancelled()) {
						task.cancel(true);
					}
				}
			}
		}

		synchronized (RubricaSyncAsyncTask.class) {

			if (RubricaSyncAsyncTask.taskList != null) {

				for (int i = 0; i < RubricaSyncAsyncTask.taskList.size(); i++) {

					RubricaSyncAsyncTask task = RubricaSyncAsyncTask.taskList.get(i);

					if (!task.isCancelled()) {
						task.cancel(true);
					}
				}
			}
		}

		// Skipping the start when the screen is already flagged as showing avoids opening a second
		// copy of it.
		if (!NumberRequestActivity.isOnScreen) {

			Intent intent = new Intent(context, NumberRequestActivity.class);
			intent.putExtra("sessionId", sessionID);
			context.startActivity(intent);
		}

	}

	/**
	 * requestParam must match the type: a JSONObject for the PIN and availability requests, a
	 * String for presence, address book filter and USSD string requests, and a Boolean for the
	 * USSD list. isInteractive is read only for the address book request. Returns the parsed
	 * reply; null on an unknown type, a failed build, an empty or unparsable reply, or an error;
	 * or an object holding "TokenError" when token renewal fails on the second host.
	 */
	public JSONObject sendRequest(final JsonRequestType type,
	                              final Object requestParam, final Object isInteractive)
	{

		Log.w(TAG, "sendRequest: " + type);

		if (mToken == null) {
			mToken = mCtx.getSharedPreferences("Preferences", Context.MODE_PRIVATE).getString("apiToken", "");
		}

		String responsestr = null;
		JSONObject json = null;
		JSONObject jsonParams = null;

		// A new client is built on every call, including each recursive retry.
		final HttpClient httpClient = SSLHttpClient.newSSLHttpClient();
		final HttpParams params = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(params,
				connectionTimeout);
		HttpConnectionParams.setSoTimeout(params, receiveDataTimeout);

		HttpPost postRequest = new HttpPost("https://secure-gateway.example/service/");

		// Set only for the address book and USSD list requests. After a reply parses, today's date
		// is saved under this key, and buildUSSDRequest reads it on the next incremental USSD
		// request.
		String timestampName = null;
		SharedPreferences prefs = mCtx.getSharedPreferences( "reteunicaPreferences", Context.MODE_PRIVATE );

		// The date is taken before sending, so the stored value is the send date even when the
		// reply arrives later.
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(new Date());
		switch (type)
		{

			case JSON_CHECK_PIN:
				jsonParams = buildCheckPinRequest((JSONObject)requestParam);
				break;

			case JSON_REQUEST_PIN:
				jsonParams = buildRequestPinRequest((JSONObject)requestParam);
				break;

			case JSON_HOMECELLS:

				jsonParams = buildCellsRequest();
				break;

			case JSON_CURRENTCELL:

				jsonParams = buildCurrentCellRequest();
				break;


			case JSON_PRESENCE:
				jsonParams = buildPresenceRequest((String)requestParam);
				break;

			case JSON_RUBRICA:

				// isInteractive must be a non-null Boolean here; it is unboxed into the builder's
				// boolean parameter outside any try block.
				jsonParams = buildRubricaRequest((String) requestParam, (Boolean) isInteractive);
				timestampName = "rubricaTimestamp";
				break;

			case JSON_RUBRICA_CHANGE_DATE:

				jsonParams = buildRubricaChangeDateRequest();
				break;


			case JSON_USSD:

				Log.w(TAG, "sendRequest: JSON_USSD");
				// requestParam is unboxed in buildUSSDRequest, so it must not be null.
				jsonParams = buildUSSDRequest((Boolean)requestParam);
				timestampName = "ussdTimestamp";
				break;

			case JSON_AUTH:
				jsonParams = buildAuthRequest();
				break;

			case JSON_USSD_STRING:
				jsonParams = buildUSSDSendStringRequest((String) requestParam);
				break;


			case JSON_USSD_SESSION:
				jsonParams = buildUSSDSessionStringRequest((String)requestParam);
				break;


			case JSON_AVAILABILITY:
				jsonParams = buildAvailabilityStringRequest((JSONObject) requestParam);
				break;

			case JSON_DELETE_AVAILABILITY_PROG:
				jsonParams = buildDeleteAvailabilityStringRequest();
				break;


			default:
				return json;

		}

		// Builders return null in demo mode when the action has no demo file (the change-date
		// request), and on a JSONException in the address book builder.
		if (jsonParams == null)
			return json;

		Log.w(TAG, "PREPARING REQUEST");
		boolean isOkToSend = true;

		// In demo mode nothing is sent, so no request entity is built.
		if (!ReteunicaStatics.IS_DEMO)
		{

			// Compose the request body
			final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
					1);
			// The whole JSON object travels as a string in a single form field named JSONRequest.
			nameValuePairs.add(new BasicNameValuePair(
					"JSONRequest", jsonParams.toString()));

			try
			{
				postRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (final UnsupportedEncodingException e)
			{
				Log.e(TAG, "Errore invio richiesta: " + e);
				isOkToSend = false;
			}
		}

		if (isOkToSend)
		{

			Log.e(TAG, "JSON Request: " + type);
			try
			{

				if (ReteunicaStatics.IS_DEMO)
				{
					// Read demo file from assets
					final String assetFile = "demofiles/" + jsonParams.getString( JSON_DEMO_FILE_NAME );
					final InputStream is = mCtx.getAssets().open(assetFile);
					final InputStreamReader streamReader = new InputStreamReader(is);
					final BufferedReader bufferedReader = new BufferedReader( streamReader );

					final StringBuilder sbResponse = new StringBuilder( );
					String sLine;
					// Lines are joined without line breaks, which JSON parsing does not need.
					while( (sLine = bufferedReader.readLine()) != null )
					{
						sbResponse.append( sLine );
						sbResponse.trimToSize();
					}
					streamReader.close();

					responsestr = sbResponse.toString();

					json = new JSONObject(responsestr);
				}
				else{

					// Execute HTTP Post Request
					Log.w(TAG, "START REQUEST: " + type);
					// BasicResponseHandler returns the body for status codes below 300 and throws
					// HttpResponseException otherwise; the catch block below reads the status code
					// from it.
					responsestr = httpClient.execute(postRequest,
							new BasicResponseHandler());
					Log.e(TAG, "RISPOSTA: " + responsestr);

					// An empty body leaves json null, so no timestamp is saved and null is
					// returned.
					if( ( responsestr != null ) && ( !responsestr.equals( "" ) ) )
					{
						Log.d(TAG, "JSON Response: " + responsestr);
						json = new JSONObject(responsestr);

						String tokenStatus = null;

						try
						{
							// getString throws when the key is absent; the empty catch leaves
							// tokenStatus null, which counts as an accepted token.
							tokenStatus = json.getString("TokenStatus");

						} catch (Exception e) {

						}

						// Only the exact value "KO" starts a renewal.
						if ( (tokenStatus != null ) && (tokenStatus.equals("KO"))) {

							String sessionId = null;

							Log.e(TAG, "WRONG TOKEN: " + responsestr + " INVIO RICHIESTA TOKEN");

							// A KO again after a renewed token fails the request rather than renewing without end
							if (mTokenRenewed) return null;

							// Ask for a new token, first on the plain host, then on the secure one
							for (int i = 0; i <2; i++) {

								JSONObject jsonTokenParametri = null;
								HttpClient httpClientToken = null;

								HttpPost postTokenRequest = null;

								try {

										httpClientToken = SSLHttpClient.newSSLHttpClient();
										final HttpParams paramsToken = httpClientToken.getParams();
										// The token call uses shorter timeouts than the main
										// request.
										HttpConnectionParams.setConnectionTimeout(paramsToken, 10000);
										HttpConnectionParams.setSoTimeout(paramsToken, 10000);

										if ( i == 0) {
											Log.e(TAG, "tokenRefreshTry: http://mobile-gateway.example/service/");
											postTokenRequest = new HttpPost("http://mobile-gateway.example/service/");
										}
										else {

											Log.e(TAG, "tokenRefreshTry: https://secure-gateway.example/service/");
											postTokenRequest = new HttpPost("https://secure-gateway.example/service/");
										}

									jsonTokenParametri = buildTokenRequest();



									Log.e(TAG, "PARAMETRI: " + jsonTokenParametri);

									final List<NameValuePair> nameValuePairsToken = new ArrayList<NameValuePair>(
											1);
									nameValuePairsToken
											.add(new BasicNameValuePair(
													"JSONRequest",
													jsonTokenParametri.toString()));
									postTokenRequest
											.setEntity(new UrlEncodedFormEntity(
													nameValuePairsToken));
									String responsestrToken = httpClientToken
											.execute(postTokenRequest,
													new BasicResponseHandler());

									// An empty reply from the first host moves on to the second
									// host. An empty reply from the second host throws, and the
									// catch below turns that into the TokenError result.
									if ((responsestrToken == null) || (responsestrToken.equals(""))) {

										if (i == 0) {
											continue;
										} else {
											Log.e(TAG, "RISPOSTA VUOTA DAL SERVER!");
											throw new Exception();
										}
									}

									Log.e(TAG, "RISPOSTA TOKEN RICEVUTA");

									JSONObject jsonToken = new JSONObject(responsestrToken);

									try {

										// The absence of SessionId is normal; the empty catch
										// leaves sessionId null and the token path continues.
										sessionId = jsonToken.getString("SessionId");
									}
									catch (Exception e){

									}


									if (sessionId != null) {

										stopAllTask(mCtx, sessionId);

										return null;
									}

									// getJSONObject throws when the key is missing, so such a
									// reply goes to the catch below, just as an empty reply does:
									// the first host falls through to the second, and the second
									// yields TokenError.
									if ((jsonToken.getJSONObject("JGetTokenResponse") != null)
											&& (jsonToken.getJSONObject("JGetTokenResponse").getString("Token") != null)) {

										mToken = jsonToken.getJSONObject("JGetTokenResponse").getString("Token");

										SharedPreferences.Editor editor = mCtx.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit();
										editor.putString("apiToken", mToken);
										editor.apply();

										// The flag is set before the recursive call, so a second
										// "KO" on the retried request returns null at the check
										// above. The builders read mToken again, so the retry
										// sends the new token.
										mTokenRenewed = true;
										return sendRequest(type, requestParam, isInteractive);
									}
									else {

										if (i == 0) {
											continue;
										} else {
											throw new Exception();
										}
									}
								}
										catch(Exception e){
									Log.e(TAG, "EXCEPTION: " + e);

									// A failure on the first host only logs and lets the loop try
									// the second host; a failure on the second returns an object
									// with "TokenError" as both key and value.
									if (i != 0) {
										JSONObject jsontokenError = new JSONObject();
										try {
											jsontokenError.put( "TokenError", "TokenError" );
											return jsontokenError;
										}
										catch (Exception ee) {}
									}
								}
								}

						}
					}

					else {
						Log.e(TAG, "Null response");
					}

				}

				if ((json != null) && (timestampName != null)) {

					// Save the request date as ddMMyy
					String date = String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));
					// Calendar.MONTH counts from zero, hence the +1. For example, day 5 of month
					// index 2 gives "05" then "03", followed by the year's last two digits.
					date += String.format("%02d", (calendar.get(Calendar.MONTH) + 1));
					// Subtracting 2000 yields two digits only for years 2000 to 2099, matching the
					// six-character ddMMyy form.
					date += String.format("%02d", (calendar.get(Calendar.YEAR) - 2000));

					SharedPreferences.Editor editor = prefs.edit();
					editor.putString( timestampName, date );
					editor.apply();
				}
			} catch (HttpResponseException httpEx)
			{
				int errorCode = httpEx.getStatusCode();
				Log.e(TAG, "Error sending request: " + httpEx + ", code: " + errorCode);
				Log.e(TAG, "type: " + type + ", retries: " + mRetries);
				// Only a 408 on the address book request is retried, and only while mRetries is
				// below 3. Each retry raises mRetries before resending, so the counter sent in the
				// request rises from 1 to 3, giving at most four attempts in one instance.
				if (errorCode == HttpStatus.SC_REQUEST_TIMEOUT && type == JsonRequestType.JSON_RUBRICA && mRetries < MAX_NUM_RETRIES) {
					Log.e(TAG, "Retrying...");
					mRetries++;
					json = sendRequest( type, requestParam, isInteractive );
				} else{
					json = null;
				}
			}

			catch( Exception e )
			{
				// Any other failure gives null, including I/O errors, unparsable JSON and a
				// missing demo asset or demo file key.
				Log.e(TAG, "Error: " + e);
				json = null;
			}
		} else
		{
			json = null;
		}

		return json;

	}

	/**
	 * Adds mobileType and appVersion to the caller's own object and wraps it under "checkPin",
	 * with no token. It does not check demo mode, so in demo mode the body lacks the demo file key
	 * and sendRequest's lookup of that key fails, returning null. A build error still returns the
	 * empty wrapper, which is sent.
	 */
	private JSONObject buildCheckPinRequest( final JSONObject jsonParams )
	{
		JSONObject jsonRequest = new JSONObject();
		try
		{
			jsonParams.put(JSON_MOBILE_TYPE, MOBILE_TYPE);
			jsonParams.put("appVersion","1");
			jsonRequest.put(JSON_CHECK_PIN_STRING, jsonParams);

		} catch (Exception e)
		{
			Log.e( TAG, "Error building checkPin JSON: " + e );
		}

		return jsonRequest;
	}

	/**
	 * Same shape as the checkPin builder, wrapped under "getPin" instead; it also modifies the
	 * caller's object.
	 */
	private JSONObject buildRequestPinRequest(  final JSONObject jsonParams  )
	{
		JSONObject jsonRequest = new JSONObject();
		try
		{
			jsonParams.put(JSON_MOBILE_TYPE, MOBILE_TYPE);
			jsonParams.put("appVersion","1");
			jsonRequest.put(JSON_REQUEST_PIN_STRING, jsonParams );

		} catch (Exception e)
		{
			Log.e( TAG, "Error building getPin JSON: " + e );
		}

		return jsonRequest;
	}


	/**
	 * The only body built without a Token field, since it is the request that obtains one.
	 */
	private JSONObject buildTokenRequest() {
		JSONObject jsonRequest = new JSONObject();
		try
		{
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("appVersion","1");
			jsonParams.put(JSON_MOBILE_TYPE, MOBILE_TYPE);
			jsonRequest.put(JSON_TOKEN_STRING, jsonParams );

		} catch (Exception e)
		{
			Log.e( TAG, "Error building TOKEN JSON: " + e );
		}

		return jsonRequest;
	}


	/**
	 * With forceAll the fixed baseline "010100" is sent. Otherwise the last saved ussdTimestamp is
	 * sent, falling back to the same baseline; both follow the ddMMyy format that sendRequest
	 * stores.
	 */
	private JSONObject buildUSSDRequest(Boolean forceAll)
	{
		SharedPreferences prefs = mCtx.getSharedPreferences("reteunicaPreferences", Context.MODE_PRIVATE);

		String timestamp = "010100";

		if (!forceAll) {

			timestamp = prefs.getString("ussdTimestamp", timestamp);
		}

		JSONObject params = buildSimpleJsonObject(JSON_RUBRICA_TIMESTAMP, timestamp);

		return buildGenericJsonRequest(JSON_USSD_STRING, "getUSSDList.json", params);

	}

	private JSONObject buildPresenceRequest( String phoneNumber )
	{
		final JSONObject jiddJson = buildSimpleJsonObject( JSON_PRESENCE_ID, phoneNumber );

		return buildGenericJsonRequest( JSON_PRESENCE_STRING, "getPresenceStatus.json", jiddJson );

	}

	private JSONObject buildCellsRequest() {

		return buildGenericJsonRequest( JSON_CELLS_STRING, "getCells.json", null );

	}

	private JSONObject buildCurrentCellRequest() {

		return buildGenericJsonRequest( JSON_CURRENT_CELL_STRING, "getLocation.json", null );

	}

    /**
     * No demo file is given, so in demo mode this returns null and sendRequest returns null
     * without reading anything.
     */
    private JSONObject buildRubricaChangeDateRequest() {

        return buildGenericJsonRequest( JSON_RUBRICA_CHANGE_DATE_STRING, null, null );
    }

	/**
	 * Always sends the baseline timestamp rather than the stored "rubricaTimestamp". percentQuery
	 * selects "manual" or "auto". A null filter makes org.json's put drop the "value" key instead
	 * of storing null.
	 */
	private JSONObject buildRubricaRequest( String filter, boolean percentQuery )
	{
		try
		{

			return buildGenericJsonRequest( JSON_RUBICA_STRING, "getAllContact.json",
					new JSONObject()
							.put(JSON_RUBRICA_TIMESTAMP, "010100")
							.put( JSON_RUBRICA_RETRIES, mRetries + "" )
							.put( JSON_RUBRICA_FILTER_CONTACT_VALUE, filter )
							.put( JSON_RUBRICA_REQUEST_TYPE, percentQuery ? "manual" : "auto" )
			);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			// A null return here makes sendRequest return null without sending.
			return null;
		}
	}



	private JSONObject buildAuthRequest() {

		return buildGenericJsonRequest( JSON_AUTH_STRING, "isCorporateID.json", null );
	}

	private JSONObject buildUSSDSendStringRequest( String ussdCode )
	{
		JSONObject jsonParam = buildSimpleJsonObject( JSON_USSD_SESSION_STATUS_SEND_KEY, ussdCode );

		return buildGenericJsonRequest( JSON_USSD_SEND_STRING, "sendUSSDString.json", jsonParam );

	}

	private JSONObject buildUSSDSessionStringRequest( String ussdCode )
	{
		JSONObject jsonParam = buildSimpleJsonObject( JSON_USSD_SESSION_STATUS_SEND_KEY, ussdCode );

		return buildGenericJsonRequest( JSON_USSD_SESSION, "getUSSDSessionStatus.json", jsonParam );

	}

	private JSONObject buildAvailabilityStringRequest(JSONObject param)
	{


		return buildGenericJsonRequest( JSON_AVAILABILITY, "setReperibility.json", param );

	}

	private JSONObject buildDeleteAvailabilityStringRequest()
	{


		return buildGenericJsonRequest( JSON_PROG_DURATA, "deleteReperibility.json", null );

	}



	/**
	 * In demo mode the body carries only the demo file name, or is null when none is given.
	 * Otherwise the parameters, created when null and otherwise modified in place, receive
	 * mobileType, appVersion "1" and the token (empty when unset), and are wrapped under the
	 * action name. A build error is logged and the possibly partial wrapper is still returned.
	 */
	private JSONObject buildGenericJsonRequest( final String action, final String demoFile, JSONObject jsonParams)
	{
		JSONObject jsonRequest = new JSONObject();

		try {
			if( ReteunicaStatics.IS_DEMO )
			{
				if (demoFile == null) {
					return null;
				}
				jsonRequest.put(JSON_DEMO_FILE_NAME, demoFile);
			} else {

				if (jsonParams == null) {
					jsonParams = new JSONObject();
				}

				jsonParams.put(JSON_MOBILE_TYPE, MOBILE_TYPE);
				jsonParams.put("appVersion","1");
				jsonParams.put("Token", mToken == null ? "" : mToken);
				jsonRequest.put(action, jsonParams);
			}

		} catch( Exception e )
		{
			Log.e( TAG, "Error building JSON: " + e );
			e.printStackTrace();
		}


		return jsonRequest;
	}

	/**
	 * Returns null on JSONException; buildGenericJsonRequest then treats that null as "no
	 * parameters" and sends a fresh object instead.
	 */
	private JSONObject buildSimpleJsonObject(final String name, final String value)
	{
		try {
			return (new JSONObject())
					.put( name, value );
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

	}
	
}
