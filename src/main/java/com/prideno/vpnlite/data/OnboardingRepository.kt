/*
 * Holds an in-memory onboarding flag that starts false for each instance.
 */
package com.prideno.vpnlite.data

class OnboardingRepository {
    var isCompleted: Boolean = false
}
