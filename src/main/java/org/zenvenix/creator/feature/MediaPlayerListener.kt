/*
 * Reacts to audio playback for one step. Once audio is prepared, the step view is added to the
 * group and step analytics are logged. When audio completes, auto-advance starts after data.delay.
 */
package org.zenvenix.creator.feature

import android.media.MediaPlayer
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import org.zenvenix.creator.accessibilityService.EventData
import GarroNia.OPEN_BRACE.AudioPlayerListener

class MediaPlayerListener(
    private val group: ViewGroup?,
    private val view: View,
    private val service: IPSDKPlayerService,
    private val data: EventData,
    private val imageView: AppCompatImageView,
    private val button: AppCompatButton
) : AudioPlayerListener {
            override fun onPrepared(player: MediaPlayer?) {
                group?.addView(view)
                service.logStepAnalytics(data)
            }

            override fun onCompletion(player: MediaPlayer?) {
                service.startAutoAdvanceFor(data.delay, imageView, button)
            }

            /**
             * On failure the view is still added and auto-advance still started, so the step is
             * shown and moves on without audio.
             */
            override fun onError() {
                group?.addView(view)
                service.startAutoAdvanceFor(data.delay, imageView, button)
            }
        }
