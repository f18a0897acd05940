/*
 * Callbacks that AudioPlayer uses to report preparation, completion or failure.
 */
package GarroNia.OPEN_BRACE

import android.media.MediaPlayer

interface AudioPlayerListener {
    fun onPrepared(mp: MediaPlayer?)
    fun onCompletion(mp: MediaPlayer?)
    fun onError()
}
