package mt.cydalin.baselibrary.utils;

import java.util.List;

/**
 * Called once when a file search or copy task over local paths has finished.
 */
public interface FileSearchCallBack {
    /**
     * @param path the searched folder, or the first path of a copied batch
     * @param list the paths found (empty for copy tasks)
     */
    void onSearchFinish(String path, List<String> list);
}
