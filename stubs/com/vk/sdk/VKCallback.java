/*
 * Stand-in for the VK Android SDK's result callback (com.vk.sdk). The real SDK's login can't
 * run here; VKSdk.onActivityResult reports through this.
 */
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public interface VKCallback<T> {
    void onResult(T result);

    void onError(VKError error);
}
