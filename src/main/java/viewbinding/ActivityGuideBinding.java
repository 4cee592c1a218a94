/*
 * Binds the guide layout's views once: the root LinearLayout plus eight child views found by id,
 * exposed as fields so callers need no lookups of their own. Both inflate overloads end in bind,
 * which casts the given root, so the layout's top view has to be a LinearLayout or bind throws a
 * ClassCastException.
 */
package viewbinding;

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

/** Hand-written view binding of R.layout.activity_guide: the key screenshot guide. */
public final class ActivityGuideBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final ImageView closeButton;
    @NonNull
    public final TextView tutorialView;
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
    public final TextView nextButton;

    /**
     * Each child is looked up by id here, once, so later uses of the fields do no search through
     * the view tree.
     */
    private ActivityGuideBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        this.closeButton = rootView.findViewById(R.id.closeButton);
        this.tutorialView = rootView.findViewById(R.id.tutorialView);
        this.viewPager = rootView.findViewById(R.id.viewPager);
        this.indicator1 = rootView.findViewById(R.id.indicator1);
        this.indicator2 = rootView.findViewById(R.id.indicator2);
        this.indicator3 = rootView.findViewById(R.id.indicator3);
        this.indicator4 = rootView.findViewById(R.id.indicator4);
        this.nextButton = rootView.findViewById(R.id.nextButton);
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityGuideBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent, so the root gets no layout params from a container and is attached to
        // nothing.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityGuideBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The layout is always inflated unattached, with the parent only supplying layout params.
        // It is added by hand afterwards, and only when attachToParent is true and a parent was
        // given.
        View root = inflater.inflate(R.layout.activity_guide, parent, false);
        if (attachToParent && parent != null) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityGuideBinding bind(@NonNull View rootView) {
        return new ActivityGuideBinding((LinearLayout) rootView);
    }
}
