/*
 * The names are stored as preference values, so renaming a constant breaks settings that are
 * already saved.
 */
package com.mivorio.dev459376.app855359;

/*
 * How an episode is played by default: streamed from its URL, or downloaded first and then played.
 * The names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum StreamMode {
    STREAM,
    DOWNLOAD
}
