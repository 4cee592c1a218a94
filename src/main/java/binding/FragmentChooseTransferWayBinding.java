/*
 * Gives typed access to the views of the transfer-way chooser layout. inflate creates the view
 * tree and bind wraps an existing one. Either way the constructor looks up all twelve child views
 * once and keeps them in public final fields beside the FrameLayout root.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import com.cydalin.wutsapper.android.view.TransferAppCardView;
import com.cydalin.wutsapper.android.R;

/** Hand-written view binding of layout/fragment_choose_transfer_way.xml (what the view binding generator would emit). */
public final class FragmentChooseTransferWayBinding implements ViewBinding {
  /**
   * The layout's root has to be a FrameLayout, because bind casts to it and throws
   * ClassCastException otherwise.
   */
  private final FrameLayout rootView;
  public final View hiddenView;
  public final ImageView ivTopIcon;
  public final LinearLayout layoutDefaultOption;
  public final TransferAppCardView layoutDriveToIos;
  public final TransferAppCardView layoutGbToIos;
  public final TransferAppCardView layoutToAndroid;
  public final TransferAppCardView layoutToIos;
  public final TextView layoutVipEntry;
  public final Toolbar toolbar;
  public final TextView tvChooseApp;
  public final View viewTopDecoration;
  public final View viewTopDecorationExtra;

  /**
   * Each field is filled by findViewById on the root, so an id that the layout lacks leaves its
   * field null.
   */
  private FragmentChooseTransferWayBinding(FrameLayout root) {
    this.rootView = root;
    this.hiddenView = root.findViewById(R.id.hiddenView);
    this.ivTopIcon = root.findViewById(R.id.ivTopIcon);
    this.layoutDefaultOption = root.findViewById(R.id.layoutDefaultOption);
    this.layoutDriveToIos = root.findViewById(R.id.layoutDriveToIos);
    this.layoutGbToIos = root.findViewById(R.id.layoutGbToIos);
    this.layoutToAndroid = root.findViewById(R.id.layoutToAndroid);
    this.layoutToIos = root.findViewById(R.id.layoutToIos);
    this.layoutVipEntry = root.findViewById(R.id.layoutVipEntry);
    this.toolbar = root.findViewById(R.id.toolbar);
    this.tvChooseApp = root.findViewById(R.id.tvChooseApp);
    this.viewTopDecoration = root.findViewById(R.id.viewTopDecoration);
    this.viewTopDecorationExtra = root.findViewById(R.id.viewTopDecorationExtra);
  }

  @NonNull
  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentChooseTransferWayBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root's layout parameters are not applied against any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentChooseTransferWayBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false and adds the view afterwards, so the inflater returns the
    // new root itself and not the parent. When attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.fragment_choose_transfer_way, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentChooseTransferWayBinding bind(@NonNull View rootView) {
    return new FragmentChooseTransferWayBinding((FrameLayout) rootView);
  }
}
