package com.lormebex.sdk.network;

import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import rx.Observable;

/**
 * Gump server endpoints. Each method keeps the name ApiManager calls it by.
 */
public interface ApiService {

	@GET("v1/app/init.do")
	Observable<ResponseBody> fetchInitParams(@Query("appId") String appId, @Query("appKey") String appKey, @Query("os") int os);

	@GET("v1/app/exchange.do")
	Observable<ResponseBody> fetchExchangeAd(@Query("appId") String appId);

	/** The risk switch. */
	@FormUrlEncoded
	@POST("content_display_switch.do")
	Observable<ResponseBody> fetchRiskSwitch(@FieldMap Map<String, Object> params);

	@FormUrlEncoded
	@POST("v1/items.do")
	Response fetchItems(@FieldMap Map<String, Object> params);

	/** Account login. */
	@FormUrlEncoded
	@POST("v1/user/login.do")
	Observable<ApiResponse> loginWithAccount(@FieldMap Map<String, Object> params);

	/** Logout: the session of the user is revoked. */
	@FormUrlEncoded
	@POST("v1/user/logout.do")
	Observable<ResponseBody> logout(@Field("userId") String userId, @Field("sessionKey") String sessionKey);

	@FormUrlEncoded
	@POST("v1/order/query.do")
	Observable<ApiResponse> queryOrder(@FieldMap Map<String, Object> params);

	/** Guest login by device id. */
	@FormUrlEncoded
	@POST("v1/user/guest.do")
	Observable<ApiResponse> quickLogin(@FieldMap Map<String, Object> params);

	/** Session check. */
	@FormUrlEncoded
	@POST("v1/user/session.do")
	Observable<ApiResponse> checkSession(@FieldMap Map<String, Object> params);

	/** Change password: orderId is the user name, jid the old and payType the new password. */
	@FormUrlEncoded
	@POST("v1/user/password.do")
	Observable<QueryResult> changePassword(@FieldMap Map<String, Object> params);

	/** Reset mail: orderId is the user name, payType the mail address. */
	@FormUrlEncoded
	@POST("v1/user/reset.do")
	Observable<QueryResult> sendResetEmail(@FieldMap Map<String, Object> params);

	@FormUrlEncoded
	@POST("v1/app/config.do")
	Observable<ResponseBody> fetchConfig(@FieldMap Map<String, Object> params);

	/** WeChat login with the auth code. */
	@FormUrlEncoded
	@POST("v1/wechat/login.do")
	Observable<ApiResponse> loginWithWechat(@FieldMap Map<String, Object> params);

	@FormUrlEncoded
	@POST("v1/token/login.do")
	Observable<ApiResponse> loginWithToken(@FieldMap Map<String, Object> params);

	/** Facebook token upload. */
	@FormUrlEncoded
	@POST("v5/facebook/checklogin.do")
	Observable<ApiResponse> loginWithFacebook(@FieldMap Map<String, Object> params);

	/** Google token upload. */
	@FormUrlEncoded
	@POST("v1/google/login.do")
	Observable<ApiResponse> loginWithGoogle(@FieldMap Map<String, Object> params);

	@FormUrlEncoded
	@POST("v1/line/login.do")
	Observable<ResponseBody> loginWithLine(@FieldMap Map<String, Object> params);

	@FormUrlEncoded
	@POST("v1/vk/login.do")
	Observable<ApiResponse> loginWithVk(@FieldMap Map<String, Object> params);

	@FormUrlEncoded
	@POST("v1/purchase/verify.do")
	Observable<ResponseBody> verifyPurchase(@FieldMap Map<String, Object> params);

	/** Order generation. */
	@FormUrlEncoded
	@POST("v1/order/generate.do")
	Observable<ResponseBody> postRawParams(@FieldMap(encoded = true) Map<String, Object> params);
}
