/*
 * Sets up ExoPlayer playback in two steps: createPlayer builds a SimpleExoPlayer and attaches it
 * to a PlayerView, then buildMediaSource prepares a URI on that player without starting it and
 * routes its state changes to a PlaybackListener. Both methods catch every exception and log it
 * only when SdkUiHelper.debugLogging is set.
 */
package GarroNia.OPEN_BRACE

import android.content.Context
import android.net.Uri
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import org.zenvenix.creator.R
import timber.log.Timber

object PlayerHelper {
    fun createPlayer(context: Context, playerView: PlayerView): SimpleExoPlayer? {
        var player: SimpleExoPlayer? = null
        try {
            player = ExoPlayerFactory.newSimpleInstance(context)
            playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            playerView.player = player
        } catch (e: Exception) {
            if (SdkUiHelper.debugLogging) Timber.e("exception caught during player init %s", e.message)
        }
        // Null if creation threw; if only the view setup threw, the created player is still
        // returned.
        return player
    }

    fun buildMediaSource(uri: Uri, context: Context, player: SimpleExoPlayer, listener: PlaybackListener) {
        try {
            // The app_name string serves as the HTTP user agent for fetched media.
            val dataSourceFactory = DefaultDataSourceFactory(context, context.getString(R.string.app_name))
            val mediaSource = ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
            player.prepare(mediaSource)
            // The source is prepared but paused, so playback begins only when the caller sets
            // playWhenReady.
            player.playWhenReady = false
            // Each call adds another listener, so preparing the same player twice reports every
            // state change twice.
            player.addListener(PlayerStateListener(listener))
        } catch (e: Exception) {
            if (SdkUiHelper.debugLogging) Timber.e("Exception caught in buildMediaSource %s", e.message)
        }

    }

    internal class PlayerStateListener(private val listener: PlaybackListener) : Player.EventListener {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // Any state outside the four known constants is reported as ended.
            when (playbackState) {
                Player.STATE_IDLE -> listener.onIdle()
                Player.STATE_BUFFERING -> listener.onBuffering()
                Player.STATE_READY -> listener.onReady()
                Player.STATE_ENDED -> listener.onEnded()
                else -> listener.onEnded()
            }
        }
    }
}
