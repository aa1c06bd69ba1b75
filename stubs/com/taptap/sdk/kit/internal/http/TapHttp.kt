// Stand-in for the TapTap SDK kit: the HTTP layer. Creates retrofit services against the TapTap server's
// address (a setting: System property "taptap.server.url" or serverUrl) and maps failures to TapTapException.
package com.taptap.sdk.kit.internal.http

import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.login.TapTapLogin
import kotlinx.serialization.SerializationException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

object TapHttp {
    @JvmStatic
    var serverUrl: String? = System.getProperty("taptap.server.url")

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request().newBuilder()
                .header("X-Client-Id", TapTapKit.clientId)
                .header("X-Client-Token", TapTapKit.clientToken)
            TapTapLogin.getCurrentTapAccount()?.openId?.let { request.header("X-Open-Id", it) }
            chain.proceed(request.build())
        }.build()
    }

    @JvmStatic
    fun <T> create(service: Class<T>): T {
        val url = serverUrl ?: throw TapTapException("TapTap server address not set")
        return Retrofit.Builder()
            .baseUrl(if (url.endsWith("/")) url else "$url/")
            .client(client)
            .addConverterFactory(TapJson.json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(service)
    }

    @JvmStatic
    fun toTapException(t: Throwable): TapTapException = when (t) {
        is TapTapException -> t
        is HttpException -> try {
            TapHttpException.ServerError(
                TapJson.json.decodeFromString(ServerErrorInfo.serializer(), t.response()?.errorBody()?.string() ?: "")
            )
        } catch (e: Exception) {
            TapHttpException.ParseDataError(t.code(), t.message())
        }
        is SerializationException -> TapHttpException.ParseDataError(200, t.message ?: "")
        else -> TapTapException(t.message)
    }
}
