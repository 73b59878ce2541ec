/*
 * Increments PlaylistVM's webview reload counter each time the web interface invokes it.
 */
package com.evridor.apps.digitalsignage

internal class WebviewReloadAction(private val vm: PlaylistVM) : () -> Unit {
    override fun invoke() {
        vm.webviewReloadTrigger++
    }
}
