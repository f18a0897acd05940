/*
 * Callback contract for a refresh request and for a title change, where the title may be null.
 */
package GarroNia.OPEN_BRACE

interface RefreshListener {
    fun onRefresh()
    fun onTitleChanged(title: String?)

}
