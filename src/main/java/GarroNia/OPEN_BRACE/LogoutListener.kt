/*
 * Callbacks for the three outcomes of a logout: failed, done or error.
 */
package GarroNia.OPEN_BRACE

interface LogoutListener {
    fun onLogoutFailed()
    fun onLoggedOut()
    fun onLogoutError(message: String?)
}
