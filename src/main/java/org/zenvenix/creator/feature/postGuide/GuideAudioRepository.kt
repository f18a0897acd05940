/*
 * Fetches an audio file for a piece of text and a language from the cloud client and reports the
 * result to one AudioListener. Register the listener through setResponseInterface before
 * loadAudio's result arrives. The request runs on a new thread, and both callbacks are delivered
 * on the Android main thread.
 */
package org.zenvenix.creator.feature.postGuide

import GarroNia.OPEN_BRACE.AudioListener
import GarroNia.OPEN_BRACE.CloudClient
import android.content.Context
import org.zenvenix.creator.restapi.model.AudioFileApiResponse
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class GuideAudioRepository(context : Context) {

    private val apiClient= CloudClient.getInstance(context)

    private lateinit var guideAudioResponseInterface: AudioListener

    fun setResponseInterface(guideAudioResponseInterface: AudioListener) {
        this.guideAudioResponseInterface = guideAudioResponseInterface
    }

    fun loadAudio(audioText:String,language:String) {

        // If getAudioFile returns null, the safe calls skip the subscription, so neither callback
        // fires.
        apiClient
            .getAudioFile(audioText,language)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<AudioFileApiResponse>() {

                override fun onSuccess(response: AudioFileApiResponse?) {
                    // If the response is null or flagged as an error, onAudioFileError receives
                    // its first message. For a null response, that text is the string "null".
                    if (response != null && !response.error) {
                        guideAudioResponseInterface.onAudioFileReceived(response)
                    } else {
                        guideAudioResponseInterface.onAudioFileError(response?.message?.get(0).toString())
                    }
                }

                override fun onError(error: Throwable?) {
                    guideAudioResponseInterface.onAudioFileError(error?.message)
                }
            })
    }
}
