/*
 * Plays one audio source at a time through a single MediaPlayer held in the companion object, so
 * all AudioPlayer instances share it. Each play call releases any current player, then builds a
 * new one that prepares asynchronously and starts from the prepared callback. Completion, or stop,
 * releases the player and clears the field, so the next play starts from null. The overload that
 * takes an AudioPlayerListener also forwards prepared, error and completion events to that
 * listener.
 */
package GarroNia.OPEN_BRACE

import android.content.Context
import android.media.MediaPlayer
import java.io.IOException
import timber.log.Timber

class AudioPlayer {
    companion object {
        /**
         * Null whenever nothing is loaded. The private callbacks act on this field, not on the
         * MediaPlayer passed to them.
         */
        var player: MediaPlayer? = null
        private var instance: AudioPlayer? = null

        private fun onPrepared(mp: MediaPlayer) {
            player?.start()
        }

        /**
         * Clearing the field lets the next play take the creation branch instead of reusing a
         * finished player.
         */
        private fun onCompletion(mp: MediaPlayer) {
            player?.release()
            player = null
        }

        private fun onPreparedWithListener(listener: AudioPlayerListener?, mp: MediaPlayer) {
            player?.apply {
                start()
                listener?.onPrepared(mp)
            }
        }

        /**
         * Returning false tells MediaPlayer the error was not handled, so it goes on to call the
         * completion listener, which releases the player.
         */
        private fun onErrorWithListener(listener: AudioPlayerListener?, mp: MediaPlayer, what: Int, extra: Int): Boolean {
            player?.start()
            listener?.onError()
            return false
        }

        /**
         * The listener is told before release, while the player is still usable.
         */
        private fun onCompletionWithListener(listener: AudioPlayerListener?, mp: MediaPlayer) {
            player?.apply {
                listener?.onCompletion(mp)
                release()
            }
            player = null
        }

        fun getInstance(): AudioPlayer? {
            return instance
        }

        /**
         * Checks, locks on the class, then checks again, so two threads arriving together create
         * only one AudioPlayer. The context argument is not read.
         */
        fun getOrCreateInstance(context: Context?): AudioPlayer? {
            if (getInstance() == null) {
                synchronized(AudioPlayer::class.java) {
                    if (getInstance() == null) {
                        setInstance(AudioPlayer())
                    }
                }
            }
            return getInstance()
        }

        fun setInstance(instance: AudioPlayer?) {
            Companion.instance = instance
        }
    }

    /**
     * A null uri is ignored. The recursive call in the else branch finds player null, so it
     * recurses at most once.
     */
    fun play(uri: String?) {
        if (uri == null) return
        try {
            when {
                player == null -> {
                    player = MediaPlayer().apply {
                        setDataSource(uri)
                        // Preparation runs in the background, and playback begins only when
                        // onPrepared fires.
                        prepareAsync()
                        setOnPreparedListener { onPrepared(it) }
                        setOnCompletionListener { onCompletion(it) }
                    }
                }
                else -> {
                    // An existing player is dropped and playback starts again with a new one
                    if (player?.isPlaying == true) {
                        player?.stop()
                    }
                    player?.release()
                    player = null
                    play(uri)
                }
            }
        } catch (e: IOException) {
            // On an IOException, for example from setDataSource, the field is cleared so the next
            // call starts fresh.
            if (SdkUiHelper.debugLogging) {
                Timber.e("Exception caught in playAudio %s", e.message)
            }
            player = null
        }
    }

    /**
     * Same flow as play(uri). Here a null uri or an IOException is also reported through
     * listener.onError.
     */
    fun play(uri: String?, listener: AudioPlayerListener?) {
        if (uri == null) {
            listener?.onError()
            return
        }
        try {
            when {
                player == null -> {
                    player = MediaPlayer().apply {
                        setDataSource(uri)
                        prepareAsync()
                        setOnPreparedListener { onPreparedWithListener(listener, it) }
                        setOnErrorListener { mp, what, extra -> onErrorWithListener(listener, mp, what, extra) }
                        setOnCompletionListener { onCompletionWithListener(listener, it) }
                    }
                }
                else -> {
                    // An existing player is dropped and playback starts again with a new one
                    if (player?.isPlaying == true) {
                        player?.stop()
                    }
                    player?.release()
                    player = null
                    play(uri, listener)
                }
            }
        } catch (e: IOException) {
            if (SdkUiHelper.debugLogging) {
                Timber.e("Exception caught in playAudio %s", e.message)
            }
            listener?.onError()
            player = null
        }
    }

    /**
     * When no player exists this only clears the field. No listener callback is made on this path.
     */
    fun stop() {
        player?.apply {
            if (isPlaying) stop()
            release()
        }
        player = null
    }
}
