/*
 * Exposes the toolbar and the btnKeyOrPassword and btnNoKeyPassword buttons of
 * activity_guide_crypt, found by id under the LinearLayout root. inflate inflates that layout and
 * hands the root to bind.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import com.cydalin.wutsapper.android.R;

/** Hand-written view binding of layout/activity_guide_crypt.xml (what the view binding generator would emit). */
public final class ActivityGuideCryptBinding implements ViewBinding {
  private final LinearLayout rootView;
  public final Button btnKeyOrPassword;
  public final Button btnNoKeyPassword;
  public final Toolbar toolbar;

  /**
   * The three views are found once and kept in final fields.
   */
  private ActivityGuideCryptBinding(LinearLayout root) {
    this.rootView = root;
    this.btnKeyOrPassword = root.findViewById(R.id.btnKeyOrPassword);
    this.btnNoKeyPassword = root.findViewById(R.id.btnNoKeyPassword);
    this.toolbar = root.findViewById(R.id.toolbar);
  }

  @NonNull
  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGuideCryptBinding inflate(@NonNull LayoutInflater inflater) {
    // The layout is inflated with no parent, so the root carries no container layout params and is
    // not attached.
    return bind(inflater.inflate(R.layout.activity_guide_crypt, null, false));
  }

  @NonNull
  public static ActivityGuideCryptBinding bind(@NonNull View rootView) {
    return new ActivityGuideCryptBinding((LinearLayout) rootView);
  }
}
