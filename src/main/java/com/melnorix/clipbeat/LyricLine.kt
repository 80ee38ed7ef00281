/*
 * Lyric line as the list shows it: a Long time and reassignable text.
 */
package com.melnorix.clipbeat

data class LyricLine(
    val timeMs: Long,
    var text: String
)
