package mt.cydalin.baselibrary.dialog

/**
 * Where a dialog window sits on screen.
 */
enum class DialogGravity {
    Center
}
