/*
 * Single-method listener that is handed the view receiving a partial click.
 */
package mt.cydalin.baselibrary.utils.span;

import android.view.View;

/**
 * 局部点击事件
 */
public interface SpanClick {
    void onClick(View widget);
}
