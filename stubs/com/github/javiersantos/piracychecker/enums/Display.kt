// Stand-in for PiracyChecker (com.github.javiersantos.piracychecker), which is not served here:
// how a refusal is shown.
package com.github.javiersantos.piracychecker.enums

enum class Display {
    /** The refusal shows in its own screen, started on top of the checked one. */
    ACTIVITY
}
