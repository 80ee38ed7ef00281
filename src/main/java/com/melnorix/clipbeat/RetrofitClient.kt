package com.melnorix.clipbeat

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    private const val BASE_URL = "https://media-host.example/"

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
