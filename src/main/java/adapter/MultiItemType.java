package adapter;

import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * A row of a list that mixes kinds of rows (for example date headers and pictures); getItemType
 * tells the adapter which layout the row uses.
 */
public interface MultiItemType extends MultiItemEntity {
}
