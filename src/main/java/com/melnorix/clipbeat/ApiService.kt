/*
 * Retrofit suspend GET endpoints for the track list and one clip's lyric lines.
 */
package com.melnorix.clipbeat

import retrofit2.http.GET
import retrofit2.http.Path

interface ApiService {
    @GET("api/tracks")
    suspend fun getTracks(): List<Track>

    @GET("api/lyrics/{id}")
    suspend fun getLyrics(@Path("id") clipId: Int): List<LyricLineDto>
}
