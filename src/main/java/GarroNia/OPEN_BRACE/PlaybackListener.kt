/*
 * Callbacks for the four playback states: buffering, ready, ended and idle.
 */
package GarroNia.OPEN_BRACE

interface PlaybackListener {
    fun onBuffering()
    fun onReady()
    fun onEnded()
    fun onIdle()

}
