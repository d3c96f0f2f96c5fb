/*
 * Renders the account screen as one scrollable Compose column that branches on whether the user is
 * logged in. A signed-out user gets an email field whose text is handed to onSignIn. A signed-in
 * user gets plan, price, tier, ad, payment and expiry details, purchase buttons for the FREE tier,
 * Windows download and share actions, the referral block and sign-out. All data comes in through
 * AccountUiState, EntitlementTier and PlanCatalog, and every user action leaves through a
 * callback. The only local state is the email being typed.
 */
package com.prideno.vpnlite.feature.account

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.prideno.vpnlite.model.AccountUiState
import com.prideno.vpnlite.model.EntitlementTier
import com.prideno.vpnlite.model.PlanCatalog
import com.prideno.vpnlite.model.PlanInfo
import com.prideno.vpnlite.model.PlanType
import com.prideno.vpnlite.model.ReferralStats

/**
 * Stateless apart from the typed email: the caller owns the account state and the message, and
 * this function only reads them and forwards clicks to onSignIn, onSignOut and
 * onStartPremiumPurchase.
 */
@Composable
fun AccountScreen(
    accountUiState: AccountUiState,
    entitlementTier: EntitlementTier,
    message: String?,
    onBack: () -> Unit,
    onSignIn: (String) -> Unit,
    onSignOut: () -> Unit,
    onStartPremiumPurchase: (PlanType) -> Unit
) {
    // The remember key makes the field reset to the account's email whenever accountUiState.email
    // changes, while keeping the user's edits across other recompositions; orEmpty turns a null
    // email into an empty field.
    var email by remember(accountUiState.email) { mutableStateOf(accountUiState.email.orEmpty()) }
    // Looked up once per composition and reused for the current-plan title, the title shown next
    // to the premium expiry, and the description text.
    val planInfo = PlanCatalog.get(accountUiState.planType)

    // The Android context is needed for Toast and startActivity in the click handlers below.
    val context = LocalContext.current
    // These two colors are shared by every button and text in this file. They are also passed down
    // to PremiumPlanButton and ReferralBlock so the whole screen matches.
    val elyButtonColor = Color(0xFF4A6785)
    val darkTextColor = Color(0xFF0B1220)

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        // verticalScroll comes before padding, so the 24dp padding sits inside the scrolled
        // content and moves with it instead of staying fixed at the edges.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Аккаунт",
                color = darkTextColor,
                style = MaterialTheme.typography.headlineMedium
            )

            // isNullOrBlank hides both a missing message and one made only of whitespace, so no
            // empty gap is drawn.
            if (!message.isNullOrBlank()) {
                Text(
                    text = message,
                    modifier = Modifier.padding(top = 16.dp, bottom = 8.dp),
                    color = darkTextColor
                )
            }

            // The two branches are exclusive: the sign-in form and the account details are never
            // shown together.
            if (!accountUiState.isLoggedIn) {
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    modifier = Modifier.padding(top = 24.dp, bottom = 18.dp),
                    label = { Text("Email") },
                    singleLine = true
                )

                // The click shows a short toast first and then passes the field text to onSignIn
                // exactly as typed, without trimming.
                Button(
                    onClick = {
                        Log.e("ElyLoginDebug", "continue clicked email=" + email)
                        Toast.makeText(context, "checking account", Toast.LENGTH_SHORT).show()
                        onSignIn(email)
                    },
                    shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = elyButtonColor,
                        contentColor = Color.White
                    )
                ) {
                    Text("Продолжить")
                }
            } else {
                Text(
                    text = "Email: ${accountUiState.email}",
                    modifier = Modifier.padding(top = 24.dp),
                    color = darkTextColor,
                    style = MaterialTheme.typography.titleMedium
                )

                Text(
                    text = "Текущий тариф: ${planInfo.title}",
                    modifier = Modifier.padding(top = 12.dp),
                    color = darkTextColor,
                    style = MaterialTheme.typography.titleMedium
                )

                Text(
                    text = "Стоимость: ${PlanCatalog.priceText(accountUiState.planType)}",
                    modifier = Modifier.padding(top = 8.dp),
                    color = darkTextColor,
                    style = MaterialTheme.typography.titleMedium
                )

                // The tier is inserted through string interpolation, so the label shows the
                // value's toString() form.
                Text(
                    text = "Статус: $entitlementTier",
                    modifier = Modifier.padding(top = 12.dp),
                    color = darkTextColor,
                    style = MaterialTheme.typography.titleMedium
                )

                if (accountUiState.adPolicy.enabled) {
                    // При включённой рекламе дополнительный текст не показывается.
                } else {
                    // This label appears only when the ad policy is disabled; an enabled policy
                    // adds nothing here.
                    Text(
                        text = "Реклама отключена",
                        modifier = Modifier.padding(top = 12.dp),
                        color = darkTextColor,
                        style = MaterialTheme.typography.titleMedium
                    )
                }

                // The payment provider line is drawn only for a non-null provider; otherwise the
                // row is skipped.
                if (accountUiState.paymentProvider != null) {
                    Text(
                        text = "Платёжный контур: ${accountUiState.paymentProvider}",
                        modifier = Modifier.padding(top = 12.dp),
                        color = darkTextColor,
                        style = MaterialTheme.typography.titleMedium
                    )
                }

                accountUiState.premiumUntil?.let { premiumUntilText ->
                    // Дата приходит как yyyy-MM-dd и показывается как dd.MM.yyyy.
                    val premiumDate = "${premiumUntilText.substring(8, 10)}.${premiumUntilText.substring(5, 7)}.${premiumUntilText.substring(0, 4)}"
                    // The substrings take the day from characters 8–9, the month from 5–6 and the
                    // year from 0–3. The string must therefore be at least ten characters long in
                    // that layout for this to work.
                    Text(
                        text = "${planInfo.title}\nАктивен до: $premiumDate",
                        modifier = Modifier.padding(top = 6.dp),
                        color = darkTextColor,
                        style = MaterialTheme.typography.titleMedium
                    )
                }

                Text(
                    text = planInfo.description,
                    modifier = Modifier.padding(top = 12.dp, bottom = 18.dp),
                    color = darkTextColor
                )

                // Purchase choices are offered only when the tier equals FREE; for any other tier
                // the whole purchase section, including the receipt note, is hidden.
                if (entitlementTier == EntitlementTier.FREE) {
                    Text(
                        text = "Выберите Premium:",
                        modifier = Modifier.padding(bottom = 12.dp),
                        color = darkTextColor,
                        style = MaterialTheme.typography.titleMedium
                    )

                    // One button per catalog premium plan, in catalog order. Each lambda captures
                    // its own loop value, so a click reports that button's plan type.
                    for (plan in PlanCatalog.premiumPlans) {
                        PremiumPlanButton(
                            plan = plan,
                            elyButtonColor = elyButtonColor,
                            onClick = { onStartPremiumPurchase(plan.type) }
                        )
                    }

                    Text(
                        text = "Чек будет отправлен на email",
                        modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
                        color = darkTextColor
                    )
                }

                Text(
                    text = "VPN для Windows",
                    modifier = Modifier.padding(top = 20.dp, bottom = 8.dp),
                    color = darkTextColor,
                    style = MaterialTheme.typography.titleMedium
                )

                // Кнопка открывает страницу VPN для Windows в браузере.
                Button(
                    onClick = {
                        val intent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://app-portal.example/windows-vpn/")
                        )
                        context.startActivity(intent)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                    shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = elyButtonColor,
                        contentColor = Color.White
                    )
                ) {
                    Text("Скачать .exe")
                }

                // createChooser forces the system share sheet every time instead of going straight
                // to a default app. The shared payload is plain text.
                Button(
                    onClick = {
                        val shareIntent = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(
                                Intent.EXTRA_TEXT,
                                "ElyVPN для Windows: https://app-portal.example/windows-vpn/"
                            )
                        }
                        context.startActivity(
                            Intent.createChooser(shareIntent, "Поделиться ссылкой")
                        )
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 12.dp),
                    shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = elyButtonColor,
                        contentColor = Color.White
                    )
                ) {
                    Text("Поделиться")
                }

                // Referral data and the tier are passed through unchanged; the block decides on
                // its own what to show for a blank link and for the FREE tier.
                ReferralBlock(
                    stats = accountUiState.referralStats,
                    tier = entitlementTier,
                    darkTextColor = darkTextColor,
                    elyButtonColor = elyButtonColor
                )

                // onSignOut is wired directly as the click handler; this screen does not clear any
                // state itself.
                Button(
                    onClick = onSignOut,
                    modifier = Modifier.padding(top = 18.dp, bottom = 12.dp),
                    shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = elyButtonColor,
                        contentColor = Color.White
                    )
                ) {
                    Text("Выйти")
                }
            }
        }
    }
}

/**
 * Draws a full-width purchase button for one plan, using the shared button color and shape. The
 * label has two lines: the title, the ruble price and the period on the first, and the plan
 * description on the second. The click goes straight to the given onClick.
 */
@Composable
private fun PremiumPlanButton(
    plan: PlanInfo,
    elyButtonColor: Color,
    onClick: () -> Unit
) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp),
        shape = CircleShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = elyButtonColor,
            contentColor = Color.White
        )
    ) {
        // The price is shown from priceRub with a ruble sign, and is not run through
        // PlanCatalog.priceText as the current-plan price is.
        Text("${plan.title} — ${plan.priceRub} ₽ / ${plan.periodTitle}\n${plan.description}")
    }
}

/**
 * Shows the referral section in a start-aligned column. It holds the user's link with copy and
 * share actions, counters of invited users, ruble balances from ReferralStats, and a closing note
 * that depends on whether the tier is FREE. The context and clipboard come from composition
 * locals, so the block needs no callbacks from the screen.
 */
@Composable
private fun ReferralBlock(
    stats: ReferralStats,
    tier: EntitlementTier,
    darkTextColor: Color,
    elyButtonColor: Color
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // referralLink is read as a non-null string. A blank value means no link is available yet, and
    // the block reacts to that in two places below.
    val referralLink = stats.referralLink

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Реферальная программа",
            modifier = Modifier.padding(bottom = 10.dp),
            color = darkTextColor,
            style = MaterialTheme.typography.titleLarge
        )

        Text(
            text = "Моя ссылка:",
            color = darkTextColor,
            style = MaterialTheme.typography.titleMedium
        )

        // A blank link shows a hint about signing in instead of an empty line.
        Text(
            text = if (referralLink.isBlank()) "Ссылка появится после входа в аккаунт" else referralLink,
            modifier = Modifier.padding(top = 4.dp, bottom = 10.dp),
            color = darkTextColor
        )

        // Both actions are hidden for a blank link, so copy and share never send an empty string.
        if (referralLink.isNotBlank()) {
            Button(
                onClick = {
                    clipboard.setText(AnnotatedString(referralLink))
                    Toast.makeText(context, "Реферальная ссылка скопирована", Toast.LENGTH_SHORT).show()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = elyButtonColor,
                    contentColor = Color.White
                )
            ) {
                Text("Копировать ссылку")
            }

            Button(
                onClick = {
                    val text = "Попробуй Ely VPN Lite — быстрый защищённый доступ через Ely network.\n\nМоя реферальная ссылка:\n$referralLink"
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, text)
                    }
                    context.startActivity(Intent.createChooser(intent, "Поделиться реферальной ссылкой"))
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 12.dp),
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = elyButtonColor,
                    contentColor = Color.White
                )
            ) {
                Text("Поделиться")
            }
        }

        // The percent and all ruble amounts below are shown through plain string interpolation of
        // the ReferralStats values, with no rounding or formatting here.
        Text(
            text = "Начисление: ${stats.referralPercent}% только с реальных Premium-платежей",
            modifier = Modifier.padding(bottom = 8.dp),
            color = darkTextColor
        )
        // The total, free and paid invite counts are shown side by side and are not checked
        // against each other.
        Text(
            text = "Всего приглашено: ${stats.referralsTotal}",
            modifier = Modifier.padding(bottom = 6.dp),
            color = darkTextColor
        )
        Text(
            text = "Free пользователей: ${stats.referralsFree}",
            modifier = Modifier.padding(bottom = 6.dp),
            color = darkTextColor
        )
        Text(
            text = "Платящих пользователей: ${stats.referralsPaid}",
            modifier = Modifier.padding(bottom = 10.dp),
            color = darkTextColor
        )

        Text(
            text = "Начислено всего: ${stats.totalEarnedRub} ₽",
            modifier = Modifier.padding(bottom = 6.dp),
            color = darkTextColor
        )
        Text(
            text = "Баланс: ${stats.balanceRub} ₽",
            modifier = Modifier.padding(bottom = 6.dp),
            color = darkTextColor
        )
        Text(
            text = "Ожидает подтверждения: ${stats.pendingRub} ₽",
            modifier = Modifier.padding(bottom = 6.dp),
            color = darkTextColor
        )
        // The amount usable for plan payment and the amount available for withdrawal are separate
        // fields, and each is displayed as given.
        Text(
            text = "Доступно на оплату тарифа: ${stats.availableForPlanRub} ₽",
            modifier = Modifier.padding(bottom = 6.dp),
            color = darkTextColor
        )
        Text(
            text = "Доступно к выводу: ${stats.availableForWithdrawRub} ₽",
            modifier = Modifier.padding(bottom = 10.dp),
            color = darkTextColor
        )
        // The note splits on the same FREE check as the purchase section. FREE users are told that
        // earnings appear after paid referrals; every other tier is told that the balance goes to
        // plan payment first.
        Text(
            text = if (tier == EntitlementTier.FREE) {
                "Free может приглашать пользователей. Начисления появляются только после реальных оплат приглашённых. Вывод доступен позже для Premium после проверки."
            } else {
                "Баланс сначала используется для оплаты тарифа. Вывод будет доступен позже после порога и проверки."
            },
            color = darkTextColor
        )
    }
}
