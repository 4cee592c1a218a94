/*
 * Gives typed access to the views of the splash billing layout: a close button, a discount badge
 * and icon, a plan title and price, three plan options (lifetime, quarterly, monthly) with their
 * price and caption views, a divider and a footer. inflate() inflates the layout without a parent
 * and hands the root to bind(). bind() casts the root to LinearLayout, and the private constructor
 * finds each child once by id. getRoot() returns that root for use as the dialog's content.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import com.cydalin.wutsapper.android.R;

/** Hand-written view binding of layout/dialog_billing_month_splash.xml (what the view binding generator would emit). */
public final class DialogBillingMonthSplashBinding implements ViewBinding {
  /**
   * The LinearLayout root; getRoot() returns it, and every field below was found inside it.
   */
  private final LinearLayout rootView;
  public final ImageView closeButton;
  public final TextView discountBadge;
  public final ImageView discountIcon;
  /**
   * Typed as plain View, so only View methods are available without a cast.
   */
  public final View divider;
  /**
   * The footer as a FrameLayout, so views can be added to it or read from it as a container.
   */
  public final FrameLayout footer;
  public final TextView lifetimeCaption;
  /**
   * The fields named lifetime, quarterly and monthly each hold one view of a plan option. Each is
   * resolved from the root on its own, not from its option container.
   */
  public final LinearLayout lifetimeOption;
  public final TextView lifetimeOriginalPrice;
  public final TextView lifetimePrice;
  public final TextView lifetimeSave;
  public final TextView lifetimeTitle;
  public final TextView monthlyCaption;
  public final TextView monthlyLabel;
  public final LinearLayout monthlyOption;
  public final TextView monthlyOriginalPrice;
  public final TextView monthlyPrice;
  public final TextView monthlySave;
  public final TextView monthlyTitle;
  public final TextView planTitle;
  public final TextView priceView;
  public final TextView quarterlyLabel;
  public final LinearLayout quarterlyOption;
  public final TextView quarterlyPrice;
  public final TextView quarterlyTotal;

  /**
   * Each lookup scans the root's subtree once. An id absent from the inflated layout leaves that
   * field null for the binding's life.
   */
  private DialogBillingMonthSplashBinding(LinearLayout root) {
    this.rootView = root;
    this.closeButton = root.findViewById(R.id.closeButton);
    this.discountBadge = root.findViewById(R.id.discountBadge);
    this.discountIcon = root.findViewById(R.id.discountIcon);
    this.divider = root.findViewById(R.id.divider);
    this.footer = root.findViewById(R.id.footer);
    this.lifetimeCaption = root.findViewById(R.id.lifetimeCaption);
    this.lifetimeOption = root.findViewById(R.id.lifetimeOption);
    this.lifetimeOriginalPrice = root.findViewById(R.id.lifetimeOriginalPrice);
    this.lifetimePrice = root.findViewById(R.id.lifetimePrice);
    this.lifetimeSave = root.findViewById(R.id.lifetimeSave);
    this.lifetimeTitle = root.findViewById(R.id.lifetimeTitle);
    this.monthlyCaption = root.findViewById(R.id.monthlyCaption);
    this.monthlyLabel = root.findViewById(R.id.monthlyLabel);
    this.monthlyOption = root.findViewById(R.id.monthlyOption);
    this.monthlyOriginalPrice = root.findViewById(R.id.monthlyOriginalPrice);
    this.monthlyPrice = root.findViewById(R.id.monthlyPrice);
    this.monthlySave = root.findViewById(R.id.monthlySave);
    this.monthlyTitle = root.findViewById(R.id.monthlyTitle);
    this.planTitle = root.findViewById(R.id.planTitle);
    this.priceView = root.findViewById(R.id.priceView);
    this.quarterlyLabel = root.findViewById(R.id.quarterlyLabel);
    this.quarterlyOption = root.findViewById(R.id.quarterlyOption);
    this.quarterlyPrice = root.findViewById(R.id.quarterlyPrice);
    this.quarterlyTotal = root.findViewById(R.id.quarterlyTotal);
  }

  @NonNull
  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogBillingMonthSplashBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and attachToRoot false, so the returned root is detached until the caller adds it.
    return bind(inflater.inflate(R.layout.dialog_billing_month_splash, null, false));
  }

  @NonNull
  public static DialogBillingMonthSplashBinding bind(@NonNull View rootView) {
    // Throws ClassCastException unless the view is a LinearLayout.
    return new DialogBillingMonthSplashBinding((LinearLayout) rootView);
  }
}
