package com.lormebex.sdk.parser;

import com.lormebex.sdk.bean.LoginResponse;
import com.lormebex.sdk.passport.SessionException;
import com.lormebex.sdk.passport.line.LineAccessToken;

import org.json.JSONObject;

/**
 * Reads login answers of the server.
 */
public class ResponseParser
{
  /**
   * @return the login, or null unless the code is 100000
   */
  public static LoginResponse parseLoginResponse(JSONObject json)
  {
    if (json.optInt("code") != 100000)
    {
      return null;
    }
    LoginResponse response = new LoginResponse();
    response.username = json.optString("username");
    response.uid = json.optString("uid");
    response.sessionKey = json.optString("sessionKey");
    return response;
  }

  /**
   * @return the LINE token of the answer, or null when it has none or it can't be read
   */
  public static LineAccessToken parseLineToken(JSONObject json)
  {
    try
    {
      return json.has("lineToken") ? LineAccessToken.createAccessTokenFromString(json.optString("lineToken")) : null;
    }
    catch (SessionException e)
    {
      return null;
    }
  }
}
