/*
 * Holds the views of the activity_guide_crypt15_retrieve64key layout: a close image, a tutorial
 * label, a ViewPager with four indicator images, and a next label, each found by id under the
 * LinearLayout root. Both inflate paths finish in bind, and getRoot returns the view bind was
 * given.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager.widget.ViewPager;
import com.ws.socialtransfer.R;

/** Hand-written view binding of R.layout.activity_guide_crypt15_retrieve64key: the get-the-key guide. */
public final class ActivityGuideCrypt15Retrieve64keyBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final ImageView closeBtn;
    @NonNull
    public final TextView tutorialBtn;
    @NonNull
    public final ViewPager viewPager;
    @NonNull
    public final ImageView indicator1;
    @NonNull
    public final ImageView indicator2;
    @NonNull
    public final ImageView indicator3;
    @NonNull
    public final ImageView indicator4;
    @NonNull
    public final TextView nextBtn;

    /**
     * Lookups run once, here, and only inside this root, so views with the same id elsewhere in
     * the window are not picked up.
     */
    private ActivityGuideCrypt15Retrieve64keyBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        this.closeBtn = rootView.findViewById(R.id.closeBtn);
        this.tutorialBtn = rootView.findViewById(R.id.tutorialBtn);
        this.viewPager = rootView.findViewById(R.id.viewPager);
        this.indicator1 = rootView.findViewById(R.id.indicator1);
        this.indicator2 = rootView.findViewById(R.id.indicator2);
        this.indicator3 = rootView.findViewById(R.id.indicator3);
        this.indicator4 = rootView.findViewById(R.id.indicator4);
        this.nextBtn = rootView.findViewById(R.id.nextBtn);
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityGuideCrypt15Retrieve64keyBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityGuideCrypt15Retrieve64keyBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing the parent lets the root take layout params from it even while not attached.
        View root = inflater.inflate(R.layout.activity_guide_crypt15_retrieve64key, parent, false);
        // Because parent is checked for null, a call with attachToParent true but no parent
        // returns the root unattached instead of adding it.
        if (attachToParent && parent != null) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityGuideCrypt15Retrieve64keyBinding bind(@NonNull View rootView) {
        // Only a LinearLayout root is accepted, and other views fail the cast.
        return new ActivityGuideCrypt15Retrieve64keyBinding((LinearLayout) rootView);
    }
}
