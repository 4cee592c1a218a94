/*
 * Wraps the Cloud-to-iOS step screen, whose root is a LinearLayout holding a toolbar, a StepsView
 * and a ViewPager2, and looks each child up by id once when the binding is built. Both inflate
 * overloads end in bind, and getRoot hands back that same root view.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.cydalin.googlecloud.R;
import com.cydalin.googlecloud.widget.StepsView;

/** Hand-written view binding of R.layout.activity_cloud2ios_step. */
public final class ActivityCloud2iosStepBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final Toolbar toolbar;
    @NonNull
    public final StepsView stepsView;
    @NonNull
    public final ViewPager2 viewPager;

    private ActivityCloud2iosStepBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        this.toolbar = rootView.findViewById(R.id.toolbar);
        this.stepsView = rootView.findViewById(R.id.stepsView);
        this.viewPager = rootView.findViewById(R.id.viewPager);
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityCloud2iosStepBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityCloud2iosStepBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating against the parent without attaching still gives the root layout params from
        // that parent. The root is added only when attachToParent is true.
        View root = inflater.inflate(R.layout.activity_cloud2ios_step, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityCloud2iosStepBinding bind(@NonNull View rootView) {
        // A root of any other class makes this cast throw ClassCastException.
        return new ActivityCloud2iosStepBinding((LinearLayout) rootView);
    }
}
