/*
 * Exposes the five buttons of the activity_drive layout (sign in, query files, create file, save
 * file, sign out) as fields found under a LinearLayout root. The one-argument inflate delegates to
 * the three-argument one with no parent, which inflates and then calls bind. getRoot returns the
 * root passed to bind.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.cydalin.googlecloud.R;

/** Hand-written view binding of R.layout.activity_drive. */
public final class ActivityDriveBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final Button btnSignIn;
    @NonNull
    public final Button btnQueryFiles;
    @NonNull
    public final Button btnCreateFile;
    @NonNull
    public final Button btnSaveFile;
    @NonNull
    public final Button btnSignOut;

    private ActivityDriveBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        this.btnSignIn = rootView.findViewById(R.id.btnSignIn);
        this.btnQueryFiles = rootView.findViewById(R.id.btnQueryFiles);
        this.btnCreateFile = rootView.findViewById(R.id.btnCreateFile);
        this.btnSaveFile = rootView.findViewById(R.id.btnSaveFile);
        this.btnSignOut = rootView.findViewById(R.id.btnSignOut);
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityDriveBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityDriveBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // When a parent is given, it only supplies layout params here. The root joins it
        // afterwards, and only if attachToParent is true.
        View root = inflater.inflate(R.layout.activity_drive, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityDriveBinding bind(@NonNull View rootView) {
        // Casting means the layout's root must be a LinearLayout, or ClassCastException is thrown.
        return new ActivityDriveBinding((LinearLayout) rootView);
    }
}
