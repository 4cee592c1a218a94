package com.ws.socialtransfer.util

/**
 * The Lottie animations (files in assets/) of the "get the 64-digit key" guides: the two
 * animations of the guide's second page (open WhatsApp's chat backup, then its end-to-end
 * encrypted backup) and the two of its fourth page (choose "use 64-digit key", then generate it).
 */
object GuideAnimations {

    @JvmStatic
    fun page2FirstAnim(): String = "guide_64key_page2_first.json"

    @JvmStatic
    fun page2SecondAnim(): String = "guide_64key_page2_second.json"

    @JvmStatic
    fun page4FirstAnim(): String = "guide_64key_page4_first.json"

    @JvmStatic
    fun page4SecondAnim(): String = "guide_64key_page4_second.json"
}
