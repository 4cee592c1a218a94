/*
 * Holds the views of the activity_disable_key layout: a toolbar, two step labels, a single guide
 * image, a guide RecyclerView with its indicator row, and a next button. Each is found by id under
 * the LinearLayout root when the binding is built, and inflate hands the inflated root to bind.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import com.cydalin.wutsapper.android.R;

/** Hand-written view binding of layout/activity_disable_key.xml (what the view binding generator would emit). */
public final class ActivityDisableKeyBinding implements ViewBinding {
  private final LinearLayout rootView;
  public final Button btnNext;
  public final LinearLayout indicator;
  public final ImageView ivSingleGuide;
  public final RecyclerView rvGuide;
  public final TextView tvStep1;
  public final TextView tvStep2;
  public final Toolbar toolbar;

  /**
   * Each lookup searches only this root's subtree and runs once, and the fields then hold those
   * views for the binding's lifetime.
   */
  private ActivityDisableKeyBinding(LinearLayout root) {
    this.rootView = root;
    this.btnNext = root.findViewById(R.id.btnNext);
    this.indicator = root.findViewById(R.id.indicator);
    this.ivSingleGuide = root.findViewById(R.id.ivSingleGuide);
    this.rvGuide = root.findViewById(R.id.rvGuide);
    this.tvStep1 = root.findViewById(R.id.tvStep1);
    this.tvStep2 = root.findViewById(R.id.tvStep2);
    this.toolbar = root.findViewById(R.id.toolbar);
  }

  @NonNull
  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDisableKeyBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root receives no layout params from a container, and whoever shows it
    // must attach it.
    return bind(inflater.inflate(R.layout.activity_disable_key, null, false));
  }

  @NonNull
  public static ActivityDisableKeyBinding bind(@NonNull View rootView) {
    // Throws ClassCastException unless the root is a LinearLayout.
    return new ActivityDisableKeyBinding((LinearLayout) rootView);
  }
}
