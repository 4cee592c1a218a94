/*
 * Holds the views of the coupon dialog layout as fields, so callers don't call findViewById
 * themselves. inflate() builds the layout with no parent and passes the new root to bind(). bind()
 * casts that root to FrameLayout and hands it to the private constructor, which looks up each
 * child once by id. getRoot() returns that same root, the view to set as the dialog's content.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import com.cydalin.wutsapper.android.R;

/** Hand-written view binding of layout/coupon_dialog.xml (what the view binding generator would emit). */
public final class CouponDialogBinding implements ViewBinding {
  private final FrameLayout rootView;
  public final Button buyButton;
  public final ImageView closeButton;
  public final TextView discountText;
  public final TextView hourText;
  public final TextView minuteText;
  public final TextView secondText;

  /**
   * Each lookup searches the root's whole subtree by id. When an id is not in the inflated layout,
   * findViewById returns null and that final field stays null for the life of the binding.
   */
  private CouponDialogBinding(FrameLayout root) {
    this.rootView = root;
    this.buyButton = root.findViewById(R.id.buyButton);
    this.closeButton = root.findViewById(R.id.closeButton);
    this.discountText = root.findViewById(R.id.discountText);
    this.hourText = root.findViewById(R.id.hourText);
    this.minuteText = root.findViewById(R.id.minuteText);
    this.secondText = root.findViewById(R.id.secondText);
  }

  @NonNull
  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CouponDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflated with a null parent and attachToRoot false, so the result is the layout's own root,
    // detached, and its layout_ attributes are not yet applied against any parent.
    return bind(inflater.inflate(R.layout.coupon_dialog, null, false));
  }

  @NonNull
  public static CouponDialogBinding bind(@NonNull View rootView) {
    // The cast throws ClassCastException when the view is not a FrameLayout, so bind() only
    // accepts a root of this layout's type.
    return new CouponDialogBinding((FrameLayout) rootView);
  }
}
