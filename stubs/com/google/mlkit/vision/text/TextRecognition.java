// Stand-in for ML Kit text recognition (com.google.mlkit:text-recognition), which is not used here
// (it clashes with our androidx versions and runs native models): gives recognizers. There is no
// recognition model here, so a recognizer finds no text: its task completes at once with an
// empty Text, and the caller's own no-result path runs.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.Collections;

public final class TextRecognition {
    private TextRecognition() {
    }

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return new TextRecognizer() {
            @Override
            public Task<Text> process(InputImage image) {
                if (image == null) {
                    return Tasks.forException(new IllegalArgumentException("no image"));
                }
                return Tasks.forResult(new Text("", Collections.<Text.TextBlock>emptyList()));
            }
        };
    }
}
