/*
 * Callback contract for delivering a fetched audio file or an error message.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.AudioFileApiResponse

interface AudioListener {

    fun onAudioFileReceived(audioFile: AudioFileApiResponse)

    fun onAudioFileError(e: String?)
}
