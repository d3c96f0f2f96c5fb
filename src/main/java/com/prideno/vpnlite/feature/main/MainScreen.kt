/*
 * Draws the main VPN screen from the view model's UI state and turns a tap on the central round
 * button into connect or disconnect requests. Each new state recomposes the screen, and its
 * vpnState sets both the accent color of the button and its halo and the status line under it. The
 * screen starts nothing on its own. On the connect path it asks the view model first and calls
 * onRequestVpnPermission only if allowed. On the disconnect path it tells the view model and then
 * calls onRequestVpnDisconnect, leaving the host to act on the system VPN.
 */
package com.prideno.vpnlite.feature.main

import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prideno.vpnlite.R
import com.prideno.vpnlite.model.VpnConnectionState

@Composable
fun MainScreen(
    viewModel: MainViewModel,
    onOpenAccount: () -> Unit,
    onRequestVpnPermission: () -> Unit,
    onRequestVpnDisconnect: () -> Unit
) {
    // collectAsState() with no initial value is the StateFlow overload, so each emission
    // recomposes the whole screen and colors, texts and the button's branch follow the latest
    // vpnState.
    val state by viewModel.uiState.collectAsState()

    // The when covers every enum case with no else, so a new VpnConnectionState value fails to
    // compile here until it gets a color; ERROR and DISCONNECTED share one color, so the button
    // looks the same in both.
    val stateColor = when (state.vpnState) {
        VpnConnectionState.CONNECTED -> Color(0xFF41B649)
        VpnConnectionState.CONNECTING -> Color(0xFFB8B15A)
        VpnConnectionState.ERROR -> Color(0xFF4A6785)
        VpnConnectionState.DISCONNECTED -> Color(0xFF4A6785)
    }
    // The click lambda captures these flags at composition time; because state changes recompose,
    // the lambda sees the current state on each tap.
    val isConnected = state.vpnState == VpnConnectionState.CONNECTED
    val isConnecting = state.vpnState == VpnConnectionState.CONNECTING

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Box(modifier = Modifier.fillMaxSize()) {
            // Drawn first inside the Box so it sits behind the Column; alpha 0.80 lets 20% of the
            // Surface background show through.
            Image(
                painter = painterResource(id = R.drawable.main_bg_ely),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .alpha(0.80f),
                contentScale = ContentScale.Crop
            )
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "Ely VPN Lite",
                    modifier = Modifier.padding(bottom = 18.dp),
                    color = Color(0xFF0B1220),
                    style = MaterialTheme.typography.headlineLarge.copy(
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.2.sp
                    )
                )
                // entitlementTier is interpolated through its toString, so that string form
                // appears after the label.
                Text(
                    text = "Подписка: ${state.entitlementTier}",
                    modifier = Modifier.padding(bottom = 34.dp),
                    color = Color(0xFF0B1220),
                    style = MaterialTheme.typography.titleMedium
                )
                Box(
                    modifier = Modifier.size(180.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Halo behind the button: 132dp against the button's 126dp leaves 3dp per
                    // side, tinted with stateColor at 24% alpha and softened by the blur.
                    Box(
                        modifier = Modifier
                            .size(132.dp)
                            .blur(12.dp)
                            .background(
                                color = stateColor.copy(alpha = 0.24f),
                                shape = CircleShape
                            )
                    )
                    // A tap while CONNECTING also takes the disconnect branch, so it stops an
                    // attempt in progress; ERROR falls into the connect branch just like
                    // DISCONNECTED.
                    Button(
                        onClick = {
                            if (isConnecting || isConnected) {
                                // The view model is notified before the host callback runs, so its
                                // own handling happens first.
                                viewModel.onDisconnectClicked()
                                onRequestVpnDisconnect()
                            } else {
                                Log.i("ELY_CLICK_DEBUG", "MAIN_BUTTON_CONNECT_CLICKED")
                                // onConnectClicked returns a Boolean; only true leads to the host
                                // being asked for VPN permission, and false ends the tap here with
                                // only the log line written.
                                if (viewModel.onConnectClicked()) {
                                    onRequestVpnPermission()
                                }
                            }
                        },
                        modifier = Modifier.size(126.dp),
                        shape = CircleShape,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFF4F6FB),
                            contentColor = stateColor
                        ),
                        elevation = ButtonDefaults.buttonElevation(
                            defaultElevation = 8.dp,
                            pressedElevation = 12.dp
                        )
                    ) {
                        Text(
                            text = "Ely",
                            color = stateColor,
                            fontSize = 31.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 0.8.sp
                        )
                    }
                }
                // Both ERROR and DISCONNECTED reach else, so this line shows the same connect
                // prompt for both and does not tell an error apart.
                Text(
                    text = when (state.vpnState) {
                        VpnConnectionState.CONNECTING -> "Подключение..."
                        VpnConnectionState.CONNECTED -> "Подключено"
                        else -> "Нажмите для подключения"
                    },
                    modifier = Modifier.padding(top = 18.dp),
                    color = Color(0xFF0B1220),
                    style = MaterialTheme.typography.titleMedium
                )
                // offset shifts the drawn button 4dp down without changing layout, so the version
                // label keeps its 14dp padding from the unshifted position and the visible gap
                // becomes 14 - 4 = 10dp.
                Button(
                    onClick = onOpenAccount,
                    modifier = Modifier
                        .padding(top = 30.dp)
                        .offset(y = 4.dp),
                    shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF4A6785),
                        contentColor = Color.White
                    )
                ) {
                    Icon(
                        imageVector = Icons.Default.Person,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp)
                    )
                }
                // The label text is a fixed literal set in this composable.
                Text(
                    text = "v1.1.1",
                    modifier = Modifier.padding(top = 14.dp),
                    color = Color(0xFF4A6785),
                    fontSize = 12.sp
                )
            }
        }
    }
}
