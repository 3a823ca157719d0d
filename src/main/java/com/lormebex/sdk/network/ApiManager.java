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

	private static ApiManager instance;
	private static final long TIMEOUT_SECONDS = 60;

	public static ApiManager getInstance() {
		if (instance == null) {
			instance = new ApiManager();
		}
		return instance;
	}

	/** 初始化api服務，設定超時、網址 */
	private ApiManager() {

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

		Retrofit retrofit = new Retrofit.Builder()
			.client(httpClient)
			.baseUrl(ApiConstants.getBaseUrl())
			.addConverterFactory(GsonConverterFactory.create())
			.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
			.build();

		apiService = retrofit.create(ApiService.class);
	}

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


	public Observable<ResponseBody> fetchVersionInfo() {

		return apiService.fetchVersionInfo(GumpSDK.appId, GumpSDK.appKey, 1)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread());
	}


	public Observable<ResponseBody> fetchChannels() {
		return apiService.fetchChannels(GumpSDK.appId).subscribeOn(Schedulers.io());
	}

	public Observable<ResponseBody> createOrder(String id, String jexp, String channelIds) {

		Map<String, Object> params = createCommonParams();
		params.put(ApiKeys.ID, id);
		params.put(ApiKeys.JEXP, jexp);
		params.put(ApiKeys.CHANNEL_IDS, channelIds);

		return apiService.createOrder(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
	}

	/**
	 * call it from non ui thread.
	 */
	public retrofit2.Response fetchItemsSync(String ids, String lang, String ver) {

		Map<String, Object> params = createCommonParams();
		params.put("lang", lang);
		params.put("ids", ids);
		params.put("version", ver);


		return apiService.fetchItems(params);
	}

	public Observable<ApiResponse> fetchWithParams(Map<String, Object> params) {

		return apiService.fetchWithParams(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
	}

	public Observable<ResponseBody> fetchRaw(String url, String token) {

		return apiService.fetchRaw(url, token);
	}

	public Observable<ApiResponse> queryOrder(String orderId, String sign) {

		Map<String, Object> params = createCommonParams();
		params.put(ApiKeys.ORDER_ID, orderId);
		params.put(ApiKeys.SIGN, sign);

		return apiService.queryOrder(params)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread());
	}

	public Observable<ApiResponse> fetchAnnouncements() {

		Map<String, Object> squaresParams = createCommonParams();

		Observable<ApiResponse> observable =
			apiService.fetchAnnouncements(squaresParams)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread());
		return observable;
	}


	public Observable<ApiResponse> postParams(Map<String, Object> params) {

		return apiService.postParams(params)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread());
	}

	public Observable<QueryResult> queryPurchaseStatus(String orderId, String jid, String payType) {

		Map<String, Object> squaresParams = createCommonParams();
		squaresParams.put(ApiKeys.ORDER_ID, orderId);
		squaresParams.put(ApiKeys.JID, jid);
		squaresParams.put(ApiKeys.PAY_TYPE, payType);

		return apiService.queryPurchaseStatus(squaresParams)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread());
	}

	public Observable<QueryResult> queryPurchaseResult(String orderId, String payType) {

		Map<String, Object> squaresParams = createCommonParams();
		squaresParams.put(ApiKeys.ORDER_ID, orderId);
		squaresParams.put(ApiKeys.PAY_TYPE, payType);

		return apiService.queryPurchaseResult(squaresParams)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread());
	}

	public Observable<ResponseBody> fetchConfig() {

		Map<String, Object> params = createCommonParams();
		return apiService.fetchConfig(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
	}

	public Observable<ApiResponse> fetchByCode(String code) {

		Map<String, Object> params = createCommonParams();
		params.put("code", code);
		return apiService.fetchByCode(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
	}

	public Observable<ApiResponse> loginWithToken(String zestToken, String userId) {

		Map<String, Object> params = createCommonParams();
		params.put("token", zestToken);
		params.put("openId", userId);
		return apiService.loginWithToken(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
	}

	public Observable<ApiResponse> fetchByToken(String token) {

		Map<String, Object> params = createCommonParams();
		params.put("token", token);

		return apiService.fetchByToken(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
	}

	public Observable<ApiResponse> fetchUserByToken(String token) {

		Map<String, Object> params = createCommonParams();
		params.put("token", token);
		return apiService.fetchUserByToken(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
	}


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

	public Observable<ResponseBody> postRawParams(Map<String, Object> params) {

		return apiService.postRawParams(params)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread());
	}

}
