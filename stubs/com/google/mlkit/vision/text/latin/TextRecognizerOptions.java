// Stand-in for ML Kit text recognition (com.google.mlkit:text-recognition), which is not used here
// (it clashes with our androidx versions and runs native models): the options of a Latin-script
// recognizer.
package com.google.mlkit.vision.text.latin;

public final class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {
    }
}
