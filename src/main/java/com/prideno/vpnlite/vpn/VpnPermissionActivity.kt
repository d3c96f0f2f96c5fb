/*
 * Entry point that obtains VPN consent before starting the service. It asks the system whether
 * consent is needed, shows the consent dialog when it is, and starts the VPN either at once or
 * after approval. The activity finishes in every branch.
 */
package com.prideno.vpnlite.vpn

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity

class VpnPermissionActivity : ComponentActivity() {

    companion object {
        private const val REQUEST_CODE_VPN_PERMISSION = 100
    }

    private lateinit var vpnServiceController: VpnServiceController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        vpnServiceController = VpnServiceController(this)

        // prepare returns null when this app already holds VPN consent, and an Intent for the
        // system dialog otherwise.
        val vpnIntent = VpnService.prepare(this)

        if (vpnIntent != null) {
            // The user's answer arrives in onActivityResult under this request code.
            startActivityForResult(vpnIntent, REQUEST_CODE_VPN_PERMISSION)
        } else {
            vpnServiceController.startVpn()
            finish()
        }
    }

    @Deprecated("Deprecated in Activity")
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_CODE_VPN_PERMISSION) {
            if (resultCode == Activity.RESULT_OK) {
                vpnServiceController.startVpn()
            }
            // The activity finishes whether consent was granted or refused; on refusal nothing is
            // started.
            finish()
        }
    }
}
