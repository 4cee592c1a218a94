// Stand-in for ML Kit text recognition (com.google.mlkit:text-recognition), which is not used here
// (it clashes with our androidx versions and runs native models): the text found in a picture,
// as a whole and in blocks with their place.
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.Collections;
import java.util.List;

public class Text {
    private final String text;
    private final List<TextBlock> textBlocks;

    public Text(String text, List<TextBlock> textBlocks) {
        this.text = text;
        this.textBlocks = Collections.unmodifiableList(textBlocks);
    }

    /** All the text, blocks separated by new lines. */
    public String getText() {
        return text;
    }

    public List<TextBlock> getTextBlocks() {
        return textBlocks;
    }

    public static class TextBlock {
        private final String text;
        private final Rect boundingBox;

        public TextBlock(String text, Rect boundingBox) {
            this.text = text;
            this.boundingBox = boundingBox;
        }

        public String getText() {
            return text;
        }

        /** Where the block is in the picture. */
        public Rect getBoundingBox() {
            return boundingBox;
        }
    }
}
