/*
 * Holds one tour record, with its steps and media files, as a Parcelable so it can pass between
 * Android components. Every field except tour_id is a String, including flags, counts and dates,
 * so callers must parse them.
 */
package org.zenvenix.creator.restapi.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize builds the parceling code from the constructor properties, so steps and media_files
 * need element types that Parcelize can write.
 */
@Parcelize
data class TourPostTour(
        @JvmField var tour_id: Int,
        var category_id: String,
        var user_id: String,
        var organization_id: String,
        var tour_title: String,
        var tour_description: String,
        var tour_image: String,
        var tour_thumbnail: String,
        var tour_type: String,
        var tour_settings: String,
        var tour_url: String,
        var tour_order: String,
        var is_private: String,
        @JvmField var is_published: String,
        var is_active: String,
        var creation_date: String,
        var modification_date: String,
        @JvmField var application_id: String,
        var is_locked: String,
        var creator_id: String,
        var image_path: String,
        var thumbnail_path: String,
        var user_first_name: String,
        var user_last_name: String,
        var user_email: String,
        var category_title: String,
        var step_count: String,
        var image_url: String,
        var thumbnail_url: String,
        var type: String,
        var app_name: String,
        @JvmField var steps: List<TourSteps>,
        @JvmField var media_files: List<TourMediaFile>,
        var keywords: String
) : Parcelable
