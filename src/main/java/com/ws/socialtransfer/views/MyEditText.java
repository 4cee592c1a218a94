/*
 * Extends the AppCompat edit text so a containing layout can take over deletion and pasting.
 * Soft-keyboard deletions arrive through a wrapping InputConnection and reach the registered
 * delete listener with this view's id as the index. Paste menu actions read the clipboard and hand
 * its text to the paste listener instead of inserting it, and Enter and D-pad center key events
 * are swallowed.
 */
package com.ws.socialtransfer.views;

import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import androidx.appcompat.widget.AppCompatEditText;

public class MyEditText extends AppCompatEditText {
    private OnTextDeleteListener deleteListener;
    /**
     * The index it receives is ignored and replaced by getId(), so the listener gets this cell's
     * position rather than -1.
     */
    private final OnTextDeleteListener deleteCallback = new OnTextDeleteListener() {
        @Override
        public boolean onDelete(int index) {
            if (deleteListener != null) {
                return deleteListener.onDelete(getId());
            }
            return false;
        }
    };
    private OnTextPasteListener textPasteListener;

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyEditText(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            // Both press and release of these keys are consumed, so they never reach the default
            // handling.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                return true;
            default:
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Every connection the keyboard opens is wrapped, so deletions from any keyboard go
        // through deleteCallback.
        return new DeleteInputConnection(super.onCreateInputConnection(outAttrs), true, deleteCallback);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {

        // No id reaches super, so no menu action runs its default behaviour; paste only reaches
        // the listener.
        if (id == android.R.id.paste) {
            if (textPasteListener != null) {
                ClipboardManager cm = (ClipboardManager) getContext().getSystemService(
                        Context.CLIPBOARD_SERVICE);
                String text = cm.getText().toString();
                textPasteListener.onPaste(id, text);
            }
        }

        // The listener's result is discarded.
        return false;
    }

    public void setOnTextDeleteListener(OnTextDeleteListener listener) {
        this.deleteListener = listener;
    }

    public void setZTListener(OnTextPasteListener textPasteListener) {
        this.textPasteListener = textPasteListener;
    }

    public interface OnTextDeleteListener {
        boolean onDelete(int index);
    }

    public interface OnTextPasteListener {
        boolean onPaste(int index, String text);
    }

    private static class DeleteInputConnection extends InputConnectionWrapper {
        OnTextDeleteListener deleteListener;

        public DeleteInputConnection(InputConnection target, boolean mutable, OnTextDeleteListener listener) {
            super(target, mutable);
            this.deleteListener = listener;
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // The listener is always set by MyEditText, so every delete request goes to it
            // whatever the lengths; the wrapped connection is never asked to delete, and the
            // listener's false is returned.
            if (deleteListener != null) {
                return deleteListener.onDelete(-1);
            }
            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }

}
