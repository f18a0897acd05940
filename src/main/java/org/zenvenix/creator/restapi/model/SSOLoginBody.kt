package org.zenvenix.creator.restapi.model

/**
 *
 * class to hold the payload for ssologin api
 */
class SSOLoginBody {
    /**
     * The property name itself is the JSON key, so renaming it changes the payload.
     */
    var team_url: String? = null
}
