/*
 * Signs in through the UI and then checks the three link actions on the account screen. The
 * Windows download opens a view intent, and sharing wraps a send intent in a chooser whose text
 * ends with that page. Copying puts the account's referral link on the clipboard. Each intent is
 * taken from Robolectric's record of started activities, in the order the taps produce them.
 */
package com.prideno.vpnlite

import android.content.ClipboardManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountLinksTest : AppTest() {
    @Test
    fun windowsPageShareAndReferralCopy() {
        signIn("lena@mail.example")
        tap("Скачать .exe")
        val page = nextStartedActivity()!!
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("https://app-portal.example/windows-vpn/", page.dataString)

        tap("Поделиться")
        val chooser = nextStartedActivity()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://app-portal.example/windows-vpn/"))

        tap("Копировать ссылку")
        // The expected link is read from the saved account state, so the clipboard check follows
        // whatever the backend returned at sign-in. The next assertion ties that link to the test
        // backend's URL.
        val link = container.accountRepository.getCurrentAccountState().referralStats.referralLink
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(link, clip.getItemAt(0).text.toString())
        assertTrue(link.startsWith("${backend.url}/r/ELY"))
    }
}
