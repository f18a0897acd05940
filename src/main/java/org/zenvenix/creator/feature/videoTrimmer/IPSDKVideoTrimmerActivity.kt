/*
 * An AppCompatActivity subclass adding no members of its own.
 */
package org.zenvenix.creator.feature.videoTrimmer

import androidx.appcompat.app.AppCompatActivity

class IPSDKVideoTrimmerActivity : AppCompatActivity()
