/*
 * Query values for fetching categories; as a data class, equals, hashCode and copy cover all seven
 * properties.
 */
package org.zenvenix.creator.restapi.model

data class CategoryRequestData(
    var applicationId: Int,
    var parentId: Int,
    var isPublish: String,
    var limit: Int,
    var offset: Int,
    var type: String,
    val language: String
)
