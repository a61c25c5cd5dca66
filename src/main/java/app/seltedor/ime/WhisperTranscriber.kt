package app.seltedor.ime

import java.util.concurrent.TimeUnit
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient

/** Shared HTTP client. */
val httpClient = OkHttpClient.Builder()
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(120, TimeUnit.SECONDS)
    .writeTimeout(120, TimeUnit.SECONDS)
    // Overall ceiling so a silently stalled call turns into an error instead of hanging.
    .callTimeout(5, TimeUnit.MINUTES)
    // Restrict connections to modern TLS cipher suites.
    .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS))
    .build()
