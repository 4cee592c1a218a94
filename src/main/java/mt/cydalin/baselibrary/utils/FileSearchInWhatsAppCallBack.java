package mt.cydalin.baselibrary.utils;

import java.util.List;

/**
 * Called once when a search through a WhatsApp document tree (Storage Access Framework) has
 * finished.
 */
public interface FileSearchInWhatsAppCallBack {
    /**
     * @param uri  the searched tree or document uri, as text
     * @param list each file found with its local path and document uri
     */
    void onSearchFinish(String uri, List<DocumentFileHelper.DocumentFileBean> list);
}
