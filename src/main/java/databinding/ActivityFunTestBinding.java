/*
 * Exposes the five buttons of activity_fun_test, found by id under its LinearLayout root. inflate
 * inflates the layout without a parent and passes the root to bind, which wraps it.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import com.cydalin.wutsapper.android.R;

/** Hand-written view binding of layout/activity_fun_test.xml (what the view binding generator would emit). */
public final class ActivityFunTestBinding implements ViewBinding {
  private final LinearLayout rootView;
  public final Button btnNewFunction;
  public final Button btnCaptcha;
  public final Button btnInstallApp;
  public final Button btnEncryptType;
  public final Button btnDeprecated;

  /**
   * Each button is looked up once here and kept in a final field.
   */
  private ActivityFunTestBinding(LinearLayout root) {
    this.rootView = root;
    this.btnNewFunction = root.findViewById(R.id.btnNewFunction);
    this.btnCaptcha = root.findViewById(R.id.btnCaptcha);
    this.btnInstallApp = root.findViewById(R.id.btnInstallApp);
    this.btnEncryptType = root.findViewById(R.id.btnEncryptType);
    this.btnDeprecated = root.findViewById(R.id.btnDeprecated);
  }

  @NonNull
  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFunTestBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means no layout params come from a container, and nothing is attached.
    return bind(inflater.inflate(R.layout.activity_fun_test, null, false));
  }

  @NonNull
  public static ActivityFunTestBinding bind(@NonNull View rootView) {
    return new ActivityFunTestBinding((LinearLayout) rootView);
  }
}
