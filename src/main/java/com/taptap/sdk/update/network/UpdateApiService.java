/*
 * Declares the force-update lookup as a Retrofit GET with identifier and app_version_code query
 * parameters. The trailing Continuation makes it a Kotlin suspend call that yields
 * ForceUpdateResult.
 */
package com.taptap.sdk.update.network;

import kotlin.coroutines.Continuation;

import retrofit2.http.GET;
import retrofit2.http.Query;
import com.taptap.sdk.update.bean.ForceUpdateResult;

@com.taptap.sdk.base.network.annotation.Module(name = "TapUpdate", version = "4.10.0")
public interface UpdateApiService {
    @GET("/app/v1/get-latest")
    Object checkForceUpdate(@Query(value = "identifier") String identifier, @Query(value = "app_version_code") int versionCode, Continuation<? super ForceUpdateResult> continuation);
}
