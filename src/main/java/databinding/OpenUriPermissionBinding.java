/*
 * Binds a layout with a description, two steps (each a text and an image), an FAQ text and a
 * request button. Both inflate methods end in bind(), which casts the root to LinearLayout. The
 * private constructor then resolves every view by its snake_case id. getRoot() returns the root
 * the views were found under.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import mt.cydalin.baselibrary.R;

/** Hand-written view binding of R.layout.open_uri_permission. */
public final class OpenUriPermissionBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final TextView descText;
    @NonNull
    public final TextView step1Text;
    @NonNull
    public final ImageView step1Image;
    @NonNull
    public final TextView step2Text;
    @NonNull
    public final ImageView step2Image;
    @NonNull
    public final TextView faqText;
    @NonNull
    public final Button requestButton;

    private OpenUriPermissionBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        // These ids come from the base library's R, not the app's, and follow its snake_case
        // naming.
        this.descText = rootView.findViewById(R.id.desc_text);
        this.step1Text = rootView.findViewById(R.id.step1_text);
        this.step1Image = rootView.findViewById(R.id.step1_image);
        this.step2Text = rootView.findViewById(R.id.step2_text);
        this.step2Image = rootView.findViewById(R.id.step2_image);
        this.faqText = rootView.findViewById(R.id.faq_text);
        this.requestButton = rootView.findViewById(R.id.request_button);
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static OpenUriPermissionBinding inflate(@NonNull LayoutInflater inflater) {
        // Forwards with no parent and no attaching, so the root comes back detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static OpenUriPermissionBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false, so the returned view is the layout's own root. When
        // attachToParent is true it is added to parent right after, so a caller passing true must
        // also pass a parent.
        View root = inflater.inflate(R.layout.open_uri_permission, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static OpenUriPermissionBinding bind(@NonNull View rootView) {
        // Throws ClassCastException unless the view is a LinearLayout.
        return new OpenUriPermissionBinding((LinearLayout) rootView);
    }
}
