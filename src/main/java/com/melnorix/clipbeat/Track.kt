package com.melnorix.clipbeat

/**
 * One track of GET api/tracks: clip_names and clip_ids are parallel lists, one entry per clip.
 */
data class Track(
    val track_name: String,
    val clip_names: List<String>,
    val clip_ids: List<String>
)
