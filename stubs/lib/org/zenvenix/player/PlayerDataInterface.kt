// Stand-in for the player SDK's PlayerDataInterface (org.zenvenix.player), which can't be had from Maven Central.
package org.zenvenix.player

interface PlayerDataInterface {
    fun onDataReceived(data: String)

    fun onFailed()
}
