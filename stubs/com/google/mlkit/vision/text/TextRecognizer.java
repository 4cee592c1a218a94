// Stand-in for ML Kit text recognition (com.google.mlkit:text-recognition), which is not used here
// (it clashes with our androidx versions and runs native models): a recognizer.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

public interface TextRecognizer {
    /** The text in the picture, as a task (the real play-services-tasks Task). */
    Task<Text> process(InputImage image);

    /** Releases the recognizer; this stand-in holds nothing to release. */
    default void close() {
    }
}
