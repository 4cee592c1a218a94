/*
 * Callback taking a directory string and a long named path.
 */
package mt.cydalin.baselibrary.utils;

public interface WAFileSearchListener {
    void findFile(String dir, long path);
}
