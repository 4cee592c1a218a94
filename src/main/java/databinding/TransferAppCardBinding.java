/*
 * Binds a merge layout, whose children are inflated straight into an existing view group, so this
 * class has no inflate(). bind() takes that group and casts it to ViewGroup. The constructor then
 * finds the shadow, background, icon, title and description views inside it. getRoot() returns the
 * group itself, typed as View.
 */
package databinding;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import com.cydalin.wutsapper.android.R;

/**
 * Hand-written view binding of layout/transfer_app_card.xml, a merge layout: it is bound on the
 * view group the card was inflated into (TransferAppCardView).
 */
public final class TransferAppCardBinding implements ViewBinding {
  /**
   * The group the merged children were added to, not a root inflated by this class.
   */
  private final ViewGroup rootView;
  public final View shadow;
  public final View background;
  public final ImageView icon;
  public final TextView title;
  public final TextView description;

  private TransferAppCardBinding(ViewGroup root) {
    this.rootView = root;
    this.shadow = root.findViewById(R.id.shadow);
    this.background = root.findViewById(R.id.background);
    this.icon = root.findViewById(R.id.icon);
    this.title = root.findViewById(R.id.title);
    this.description = root.findViewById(R.id.description);
  }

  @NonNull
  @Override
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static TransferAppCardBinding bind(@NonNull View rootView) {
    // Throws ClassCastException for a view that is not a ViewGroup.
    return new TransferAppCardBinding((ViewGroup) rootView);
  }
}
