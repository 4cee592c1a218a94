package kotlinx.android.synthetic.main;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Looks up a view of a fragment for the hand-written synthetic view accessors on Fragment:
 * null while the fragment has no view yet (or any more), as those accessors gave.
 */
public final class SyntheticFragmentViews {

    private SyntheticFragmentViews() {
    }

    public static <T extends View> T find(Fragment fragment, int id) {
        View root = fragment.getView();
        return root == null ? null : root.<T>findViewById(id);
    }
}
