/*
 * Stand-in for the VK Android SDK's error (com.vk.sdk.api). The real SDK's login can't run
 * here; VKSdk.onActivityResult passes this when the VK app gives no token.
 */
package com.vk.sdk.api;

public class VKError {
    public String errorMessage;

    public VKError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "VKError{" + errorMessage + "}";
    }
}
