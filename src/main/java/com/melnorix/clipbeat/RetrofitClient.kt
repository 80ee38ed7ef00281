package com.melnorix.clipbeat

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    // The media host; the JVM system property clipbeat.baseUrl points the app at another one.
    private val BASE_URL = System.getProperty("clipbeat.baseUrl") ?: "https://media-host.example/"

    val api: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    fun getAbsoluteUrl(basePath: String, filename: String): String {
        // Every "../" is removed before joining, so "a/../b/" becomes "a/b/". BASE_URL already
        // ends with a slash.
        val cleanBase = basePath.replace("../", "")
        return "$BASE_URL$cleanBase$filename"
    }
}
