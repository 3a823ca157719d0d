/*
 * Holds one Retrofit client for the SDK's server calls and exposes one method per endpoint.
 * getInstance builds it lazily. The constructor sets up OkHttp with logging and 60-second
 * timeouts, fixes the base URL from ApiConstants and creates the ApiService proxy. Most methods
 * start from createCommonParams, add endpoint fields and return an Observable that runs on the io
 * scheduler and delivers on the Android main thread. A few skip one or both schedulers, and
 * fetchItemsSync returns a Response directly.
 */
package com.lormebex.sdk.network;

import android.widget.Toast;

import com.lormebex.sdk.ApiConstants;
import com.lormebex.sdk.ApiConstants.ApiKeys;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.util.DeviceUtils;
import com.lormebex.sdk.util.Logger;
import com.lormebex.sdk.util.ResourceUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ApiManager {

	// API Services
	private ApiService apiService;

	/**
	 * Created on the first getInstance call and reused afterwards, so the base URL and timeouts
	 * stay fixed once it is built.
	 */
	private static ApiManager instance;
	/**
	 * The same limit applies to connecting, reading and writing, so each phase can take up to a
	 * minute before failing.
	 */
	private static final long TIMEOUT_SECONDS = 60;

	public static ApiManager getInstance() {
		if (instance == null) {
			instance = new ApiManager();
		}
		return instance;
	}

	/** 初始化api服務，設定超時、網址 */
	private ApiManager() {

		// Routes OkHttp log lines to Logger.verbose under the tag retrofit.
		HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {

				@Override
				public void log(String message) {
					Logger.verbose("retrofit", message);
				}
			});

		// request and response bodies carry keys and tokens, so only the request line is logged
		loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

		OkHttpClient httpClient = new OkHttpClient.Builder()
			.addInterceptor(loggingInterceptor)
			.connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
			.readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
			.writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS).build();

		// The base URL is read once here, so a later change to what ApiConstants.getBaseUrl
		// returns does not reach the existing instance.
		Retrofit retrofit = new Retrofit.Builder()
			.client(httpClient)
			.baseUrl(ApiConstants.getBaseUrl())
			.addConverterFactory(GsonConverterFactory.create())
			.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
			.build();

		apiService = retrofit.create(ApiService.class);
	}

	/**
	 * Builds a new map on each call, so callers can add endpoint keys without affecting other
	 * requests. The GumpSDK identifiers and the device id are read at call time, so whatever they
	 * hold then is what gets sent.
	 */
	public Map<String, Object> createCommonParams() {
		Map<String, Object> params = new HashMap<>();
		params.put("appId", GumpSDK.appId);
		params.put("appKey", GumpSDK.appKey);
		params.put("channelId", GumpSDK.channelId);
		params.put(ApiKeys.DEVICE_ID, DeviceUtils.getDeviceId());
		params.put("from", "android");
		return params;
	}

	private boolean checkNetwork() {
		boolean isNetOn = DeviceUtils.isNetworkAvailable();
		if (!isNetOn) {
			Toast.makeText(GumpSDK.getApplicationContext(),
				ResourceUtils.getString(GumpSDK.getApplicationContext(), "net_error"),
				Toast.LENGTH_SHORT).show();
		}

		return isNetOn;
	}


	public Observable<ResponseBody> fetchInitParams() {

		return apiService.fetchInitParams(GumpSDK.appId, GumpSDK.appKey, 1)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread());
	}


	public Observable<ResponseBody> fetchExchangeAd() {
		// Only subscribeOn is applied, so subscribers receive results on an io thread and must
		// switch threads before touching views.
		return apiService.fetchExchangeAd(GumpSDK.appId).subscribeOn(Schedulers.io());
	}

	public Observable<ResponseBody> fetchRiskSwitch(String packageName, String versionName, String device) {

		// The package name, version name and device string go under the ID, JEXP and CHANNEL_IDS
		// keys, in addition to the common fields.
		Map<String, Object> params = createCommonParams();
		params.put(ApiKeys.ID, packageName);
		params.put(ApiKeys.JEXP, versionName);
		params.put(ApiKeys.CHANNEL_IDS, device);

		return apiService.fetchRiskSwitch(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
	}

	/**
	 * call it from non ui thread.
	 */
	public retrofit2.Response fetchItemsSync(String ids, String lang, String ver) {

		Map<String, Object> params = createCommonParams();
		params.put("lang", lang);
		params.put("ids", ids);
		params.put("version", ver);


		// No scheduler is applied here; the Response is returned straight from the service call.
		return apiService.fetchItems(params);
	}

	public Observable<ApiResponse> loginWithAccount(Map<String, Object> params) {

		// The caller's map is sent as given and no common fields are added, so they must already
		// be in it. checkSession below works the same way.
		return apiService.loginWithAccount(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
	}

	public Observable<ResponseBody> logout(String userId, String sessionKey) {

		// No schedulers are applied, so the request runs on, and reports to, whichever thread
		// subscribes.
		return apiService.logout(userId, sessionKey);
	}

	public Observable<ApiResponse> queryOrder(String orderId, String sign) {

		Map<String, Object> params = createCommonParams();
		params.put(ApiKeys.ORDER_ID, orderId);
		params.put(ApiKeys.SIGN, sign);

		return apiService.queryOrder(params)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread());
	}

	public Observable<ApiResponse> quickLogin() {

		Map<String, Object> params = createCommonParams();

		return apiService.quickLogin(params)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread());
	}


	public Observable<ApiResponse> checkSession(Map<String, Object> params) {

		return apiService.checkSession(params)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread());
	}

	public Observable<QueryResult> changePassword(String username, String oldPassword, String newPassword) {

		Map<String, Object> params = createCommonParams();
		// The username, old password and new password travel under the ORDER_ID, JID and PAY_TYPE
		// keys. Renaming any of these keys changes which form field the request carries.
		params.put(ApiKeys.ORDER_ID, username);
		params.put(ApiKeys.JID, oldPassword);
		params.put(ApiKeys.PAY_TYPE, newPassword);

		return apiService.changePassword(params)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread());
	}

	public Observable<QueryResult> sendResetEmail(String username, String email) {

		Map<String, Object> params = createCommonParams();
		// Uses the same key choice as changePassword: the username under ORDER_ID and the email
		// under PAY_TYPE.
		params.put(ApiKeys.ORDER_ID, username);
		params.put(ApiKeys.PAY_TYPE, email);

		return apiService.sendResetEmail(params)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread());
	}

	public Observable<ResponseBody> fetchConfig() {

		Map<String, Object> params = createCommonParams();
		return apiService.fetchConfig(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
	}

	public Observable<ApiResponse> loginWithWechat(String code) {

		Map<String, Object> params = createCommonParams();
		params.put("code", code);
		return apiService.loginWithWechat(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
	}

	public Observable<ApiResponse> loginWithToken(String zestToken, String userId) {

		Map<String, Object> params = createCommonParams();
		params.put("token", zestToken);
		params.put("openId", userId);
		return apiService.loginWithToken(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
	}

	public Observable<ApiResponse> loginWithFacebook(String token) {

		Map<String, Object> params = createCommonParams();
		params.put("token", token);

		return apiService.loginWithFacebook(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
	}

	public Observable<ApiResponse> loginWithGoogle(String token) {

		Map<String, Object> params = createCommonParams();
		params.put("token", token);
		return apiService.loginWithGoogle(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
	}


	/**
	 * Unlike the other login methods, this one returns the raw ResponseBody, so the caller parses
	 * it.
	 */
	public Observable<ResponseBody> loginWithLine(String accessToken, String refreshToken, String lineUserId) {
		Map<String, Object> params = createCommonParams();
		params.put("accessToken", accessToken);
		params.put("refreshToken", refreshToken);
		params.put("lineUserId", lineUserId);
		return apiService.loginWithLine(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
	}

	public Observable<ApiResponse> loginWithVk(String token, String vkid) {
		Map<String, Object> params = createCommonParams();
		params.put("vkId", vkid);
		params.put("token", token);
		return apiService.loginWithVk(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
	}

	public Observable<ResponseBody> verifyPurchase(String purchaseRecord, String signature) {
		Map<String, Object> params = createCommonParams();
		params.put("purchase", purchaseRecord);
		params.put("sig", signature);
		return apiService.verifyPurchase(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
	}

	/**
	 * Sends exactly the caller's map, with no common fields added.
	 */
	public Observable<ResponseBody> postRawParams(Map<String, Object> params) {

		return apiService.postRawParams(params)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread());
	}

}
