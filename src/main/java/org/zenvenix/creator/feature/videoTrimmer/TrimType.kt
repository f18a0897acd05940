/*
 * The trim modes that TrimVideoOptions.trimType can hold.
 */
package org.zenvenix.creator.feature.videoTrimmer

enum class TrimType {
   DEFAULT,
   FIXED_DURATION,
   MIN_DURATION,
   MIN_MAX_DURATION
}
