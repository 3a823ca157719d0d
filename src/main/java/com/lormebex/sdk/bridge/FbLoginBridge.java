package com.lormebex.sdk.bridge;

/**
 * Facebook login through the Facebook SDK; LoginManager.createFbBridge loads its implementation
 * by name when one is present.
 */
public interface FbLoginBridge {
}
