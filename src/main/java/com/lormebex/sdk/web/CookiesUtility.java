/*
 * Clears the cookies of the two Facebook URLs. Each cookie name found is rewritten with an empty
 * value, Max-Age=0 and the domain .facebook.com, and the cookie store is then flushed.
 */
package com.lormebex.sdk.web;

import android.content.Context;
import android.webkit.CookieManager;

public class CookiesUtility {

    private static final String[] FACEBOOK_URLS = {"https://www.facebook.com", "https://m.facebook.com"};

    /**
     * Expires every cookie of the facebook domains.
     */
    public static void clearFacebookCookies(Context context) {
        CookieManager cookieManager = CookieManager.getInstance();
        for (String url : FACEBOOK_URLS) {
            String cookies = cookieManager.getCookie(url);
            if (cookies == null) {
                continue;
            }
            for (String cookie : cookies.split(";")) {
                // Example: "c_user=1; xs=2" splits into "c_user=1" and " xs=2", which give the
                // names c_user and xs.
                String name = cookie.split("=")[0].trim();
                cookieManager.setCookie(url, name + "=; Max-Age=0; Domain=.facebook.com");
            }
        }
        // flush writes the expired cookies to persistent storage right away.
        cookieManager.flush();
    }
}
