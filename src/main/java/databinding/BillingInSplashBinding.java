/*
 * Holds the views of billing_in_splash: title and price texts, a LoopViewPagerLayout banner, a
 * close image, a confirm button and a coupon text, found by id under a LinearLayout root. inflate
 * builds the layout without a parent and hands its root to bind.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import com.cydalin.wutsapper.android.view.loopview.LoopViewPagerLayout;
import com.cydalin.wutsapper.android.R;

/** Hand-written view binding of layout/billing_in_splash.xml (what the view binding generator would emit). */
public final class BillingInSplashBinding implements ViewBinding {
  private final LinearLayout rootView;
  public final TextView tvTitle;
  public final TextView tvPrice;
  public final LoopViewPagerLayout banner;
  public final ImageView closeView;
  public final Button confirmView;
  public final TextView couponView;

  /**
   * Each of the six views is looked up once in this root and kept in a final field.
   */
  private BillingInSplashBinding(LinearLayout root) {
    this.rootView = root;
    this.tvTitle = root.findViewById(R.id.tvTitle);
    this.tvPrice = root.findViewById(R.id.tvPrice);
    this.banner = root.findViewById(R.id.banner);
    this.closeView = root.findViewById(R.id.closeView);
    this.confirmView = root.findViewById(R.id.confirmView);
    this.couponView = root.findViewById(R.id.couponView);
  }

  @NonNull
  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BillingInSplashBinding inflate(@NonNull LayoutInflater inflater) {
    return bind(inflater.inflate(R.layout.billing_in_splash, null, false));
  }

  @NonNull
  public static BillingInSplashBinding bind(@NonNull View rootView) {
    // A root that is not a LinearLayout throws ClassCastException here.
    return new BillingInSplashBinding((LinearLayout) rootView);
  }
}
