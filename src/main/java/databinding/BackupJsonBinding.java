/*
 * Binds the activity_backup_json layout: a RecyclerView list with a placeholder text, a footer,
 * and an error area with a status icon and text. It also holds a refresh control (a LinearLayout
 * with its own icon) and a confirm button, all under a LinearLayout root. The short inflate
 * delegates to the long one with no parent, and both end in bind.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.cydalin.googlecloud.R;

/** Hand-written view binding of R.layout.activity_backup_json (the Drive backup list screen). */
public final class BackupJsonBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final RecyclerView backupList;
    @NonNull
    public final TextView placeholder;
    @NonNull
    public final LinearLayout footerView;
    @NonNull
    public final LinearLayout errorLayout;
    @NonNull
    public final ImageView statusIcon;
    @NonNull
    public final TextView statusText;
    @NonNull
    public final LinearLayout refreshButton;
    @NonNull
    public final ImageView refreshIcon;
    @NonNull
    public final Button confirmButton;

    /**
     * Every view, including nested ones such as statusIcon and refreshIcon, is searched from the
     * root, so each needs a unique id but not a known position.
     */
    private BackupJsonBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        this.backupList = rootView.findViewById(R.id.backupList);
        this.placeholder = rootView.findViewById(R.id.placeholder);
        this.footerView = rootView.findViewById(R.id.footerView);
        this.errorLayout = rootView.findViewById(R.id.errorLayout);
        this.statusIcon = rootView.findViewById(R.id.statusIcon);
        this.statusText = rootView.findViewById(R.id.statusText);
        this.refreshButton = rootView.findViewById(R.id.refreshButton);
        this.refreshIcon = rootView.findViewById(R.id.refreshIcon);
        this.confirmButton = rootView.findViewById(R.id.confirmButton);
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static BackupJsonBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static BackupJsonBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_backup_json, parent, false);
        // The root is added to the parent only on request. The parent was already used for layout
        // params while inflating.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static BackupJsonBinding bind(@NonNull View rootView) {
        // Requires a LinearLayout root, and other views make the cast throw.
        return new BackupJsonBinding((LinearLayout) rootView);
    }
}
