package mt.cydalin.baselibrary.dialog

/**
 * The callbacks through which the base dialogs report what the user chose.
 */
class BaseDialogs {

    interface CancelCallback {
        fun onCancel()
    }

    interface ConfirmCallback<T> {
        fun onCancel()

        fun onConfirm(t: T)
    }

    /**
     * A result made of two values, for example an offer token and its plan tag. onResult hands
     * both to onConfirm; cancelling does nothing unless overridden.
     */
    abstract class Callback2<T, B> {
        open fun onCancel() {
        }

        open fun onResult(t: T, b: B) {
            onConfirm(t, b)
        }

        abstract fun onConfirm(value: T, tag: B)
    }

    interface OnConfirmListener<T> {
        fun onConfirm(t: T?)
    }

    /**
     * Listener of a dialog that only reports confirm or cancel, such as NoResultDialog.
     */
    interface NoResultListener : BaseNoResultDialog.OnNoResultListener
}
