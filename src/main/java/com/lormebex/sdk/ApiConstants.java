package com.lormebex.sdk;

/**
 * Server address and the keys of the requests and bundles.
 */
public class ApiConstants
{
  /**
   * The game sets the server address as the system property "gump.baseUrl" before GumpSDK.init,
   * e.g. "https://host:port", with no path and no trailing slash.
   */
  public static final String BASE_URL_PROPERTY = "gump.baseUrl";

  public static String getBaseUrl()
  {
    return System.getProperty(BASE_URL_PROPERTY);
  }

  public final static class ApiKeys
  {
    public static final String code = "code";
    public static final String params = "params";
    public static final String cpOrderId = "cpOrderId";
    public static final String skuId = "skuId";
    public static final String notifyUrl = "notifyUrl";
    public static final String productName = "productName";
    public static final String amount = "amount";
    public static final String channelKey = "payChannel";
    public static final String URL = "url";
    public static final String JS_PAY_DATA = "jsPayData";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String DEVICE_ID = "deviceId";
    public static final String ID = "id";
    public static final String JEXP = "jexp";
    public static final String CHANNEL_IDS = "channelIds";
    public static final String ORDER_ID = "orderId";
    public static final String SIGN = "sign";
    public static final String JID = "jid";
    public static final String PAY_TYPE = "payType";
  }
}
