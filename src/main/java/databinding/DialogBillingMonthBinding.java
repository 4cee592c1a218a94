/*
 * Gives typed access to the views of the billing dialog layout: a close button, a scrolling
 * content area and three plan rows (lifetime, quarterly, monthly), each with its own title, price
 * and caption views. inflate() inflates the layout without a parent and passes the result to
 * bind(). bind() casts it to RelativeLayout and builds the binding, and the private constructor
 * resolves every child by id exactly once. Every field is final, so a binding always points at the
 * views found when it was built; a new view tree needs a new inflate() or bind().
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import com.cydalin.wutsapper.android.R;

/** Hand-written view binding of layout/dialog_billing_month.xml (what the view binding generator would emit). */
public final class DialogBillingMonthBinding implements ViewBinding {
  /**
   * The RelativeLayout root, the same object getRoot() returns; every field below is looked up
   * inside its subtree.
   */
  private final RelativeLayout rootView;
  public final ImageView closeButton;
  public final LinearLayout contentLayout;
  /**
   * Typed as plain View, so only View methods are available here; using anything more specific
   * needs a cast.
   */
  public final View fadeHeader;
  public final View itemSpacer;
  /**
   * The fields whose names start with lifetime, quarterly and monthly each hold one part of a plan
   * row. Each is looked up from the root on its own, not from its row container.
   */
  public final TextView lifetimeDesc;
  public final ImageView lifetimeHintIcon;
  public final TextView lifetimeHintView;
  public final LinearLayout lifetimeItem;
  public final TextView lifetimeOriginalPrice;
  public final TextView lifetimePeriod;
  public final TextView lifetimePrice;
  public final TextView lifetimeTitle;
  public final TextView lifetimeUnit;
  public final TextView loginText;
  public final LinearLayout monthlyItem;
  public final TextView monthlyOriginalPrice;
  public final TextView monthlyPrice;
  public final TextView monthlySaveText;
  /**
   * A plain View. Nothing in this class attaches behaviour to it, so any click handling is set on
   * this field by whoever uses the binding.
   */
  public final View outsideArea;
  public final TextView quarterlyDesc;
  public final LinearLayout quarterlyItem;
  public final TextView quarterlyMonthlyPrice;
  public final TextView quarterlyPeriod;
  public final TextView quarterlySaveText;
  public final TextView quarterlyTitle;
  public final TextView quarterlyTotalPrice;
  public final TextView quarterlyUnit;
  public final ScrollView scrollContainer;
  public final FrameLayout skuItemBackground;

  /**
   * All lookups run here, once, against the root's whole subtree. An id missing from the inflated
   * layout gives null, and that field stays null.
   */
  private DialogBillingMonthBinding(RelativeLayout root) {
    this.rootView = root;
    this.closeButton = root.findViewById(R.id.closeButton);
    this.contentLayout = root.findViewById(R.id.contentLayout);
    this.fadeHeader = root.findViewById(R.id.fadeHeader);
    this.itemSpacer = root.findViewById(R.id.itemSpacer);
    this.lifetimeDesc = root.findViewById(R.id.lifetimeDesc);
    this.lifetimeHintIcon = root.findViewById(R.id.lifetimeHintIcon);
    this.lifetimeHintView = root.findViewById(R.id.lifetimeHintView);
    this.lifetimeItem = root.findViewById(R.id.lifetimeItem);
    this.lifetimeOriginalPrice = root.findViewById(R.id.lifetimeOriginalPrice);
    this.lifetimePeriod = root.findViewById(R.id.lifetimePeriod);
    this.lifetimePrice = root.findViewById(R.id.lifetimePrice);
    this.lifetimeTitle = root.findViewById(R.id.lifetimeTitle);
    this.lifetimeUnit = root.findViewById(R.id.lifetimeUnit);
    this.loginText = root.findViewById(R.id.loginText);
    this.monthlyItem = root.findViewById(R.id.monthlyItem);
    this.monthlyOriginalPrice = root.findViewById(R.id.monthlyOriginalPrice);
    this.monthlyPrice = root.findViewById(R.id.monthlyPrice);
    this.monthlySaveText = root.findViewById(R.id.monthlySaveText);
    this.outsideArea = root.findViewById(R.id.outsideArea);
    this.quarterlyDesc = root.findViewById(R.id.quarterlyDesc);
    this.quarterlyItem = root.findViewById(R.id.quarterlyItem);
    this.quarterlyMonthlyPrice = root.findViewById(R.id.quarterlyMonthlyPrice);
    this.quarterlyPeriod = root.findViewById(R.id.quarterlyPeriod);
    this.quarterlySaveText = root.findViewById(R.id.quarterlySaveText);
    this.quarterlyTitle = root.findViewById(R.id.quarterlyTitle);
    this.quarterlyTotalPrice = root.findViewById(R.id.quarterlyTotalPrice);
    this.quarterlyUnit = root.findViewById(R.id.quarterlyUnit);
    this.scrollContainer = root.findViewById(R.id.scrollContainer);
    this.skuItemBackground = root.findViewById(R.id.skuItemBackground);
  }

  /**
   * Returns the same RelativeLayout the views were found under, so adding it to a window shows
   * exactly these views.
   */
  @NonNull
  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogBillingMonthBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflated with no parent and attachToRoot false, so the caller is the one who adds the root
    // to a dialog or parent.
    return bind(inflater.inflate(R.layout.dialog_billing_month, null, false));
  }

  @NonNull
  public static DialogBillingMonthBinding bind(@NonNull View rootView) {
    // Throws ClassCastException when the view is not a RelativeLayout, for example the root of a
    // different layout.
    return new DialogBillingMonthBinding((RelativeLayout) rootView);
  }
}
