/*
 * Holds the access and refresh tokens returned by a token call.
 */
package org.zenvenix.creator.restapi.model

/**
 * Token Call API.
 */
class TokenApiData {

    var refreshtoken: String? = null

    var accesstoken: String? = null

}
