/*
 * Request body holding nullable category_id and publish strings.
 */
package org.zenvenix.creator.restapi.model

class PublishCategoryBody {
    var category_id: String? = null
    var publish: String? = null
}
