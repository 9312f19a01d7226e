/*
 * Declares an enum with two constants, GUIDE and SOURCE, selecting a start target.
 */
package com.solviria.app.page.home

enum class GuestOnboardingStartTarget {
    GUIDE,
    SOURCE
}
