/*
 * Binds the guide layout: a title, a backup text, a ViewPager2 for the step pages, five step tabs
 * and a step text. The one-argument inflate() forwards to the three-argument one with no parent.
 * That one inflates with attachToRoot false and adds the root to the parent itself only when asked
 * and a parent is given. It then passes the root to bind(), which casts it to LinearLayout, and
 * the constructor resolves each view by id.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager2.widget.ViewPager2;
import com.ws.socialtransfer.R;

/** Hand-written view binding of R.layout.guide: the WhatsApp backup guide. */
public final class GuideBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final TextView titleText;
    @NonNull
    public final TextView backupText;
    /**
     * The pager for the step pages; no adapter is set in this class.
     */
    @NonNull
    public final ViewPager2 viewPager;
    /**
     * There are five separate tab fields, one per step, with no array, so code that walks all tabs
     * must name each one.
     */
    @NonNull
    public final TextView step1Tab;
    @NonNull
    public final TextView step2Tab;
    @NonNull
    public final TextView step3Tab;
    @NonNull
    public final TextView step4Tab;
    @NonNull
    public final TextView step5Tab;
    @NonNull
    public final TextView stepText;

    private GuideBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        this.titleText = rootView.findViewById(R.id.titleText);
        this.backupText = rootView.findViewById(R.id.backupText);
        this.viewPager = rootView.findViewById(R.id.viewPager);
        this.step1Tab = rootView.findViewById(R.id.step1Tab);
        this.step2Tab = rootView.findViewById(R.id.step2Tab);
        this.step3Tab = rootView.findViewById(R.id.step3Tab);
        this.step4Tab = rootView.findViewById(R.id.step4Tab);
        this.step5Tab = rootView.findViewById(R.id.step5Tab);
        this.stepText = rootView.findViewById(R.id.stepText);
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static GuideBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static GuideBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating against the parent but never attaching lets the parent create layout params
        // from the XML. Attaching by hand below means bind() always gets the layout's root, never
        // the parent that inflate(..., true) would return.
        View root = inflater.inflate(R.layout.guide, parent, false);
        // Without a parent there is nothing to attach to, so attachToParent is ignored and the
        // root stays detached.
        if (attachToParent && parent != null) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static GuideBinding bind(@NonNull View rootView) {
        // Throws ClassCastException unless the view is a LinearLayout.
        return new GuideBinding((LinearLayout) rootView);
    }
}
