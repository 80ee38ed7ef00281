/*
 * Lyric line shape the lyrics endpoint returns: a Double time plus text.
 */
package com.melnorix.clipbeat

data class LyricLineDto(
    val timeId: Double,
    val textId: String
)
