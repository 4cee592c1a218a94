package mt.cydalin.baselibrary.network_report;

/**
 * Result of reading the 64-digit key from a picture, by text recognition on the phone or by the
 * server. Called off the main thread.
 */
public interface ImageScanKeyCallback {
    /**
     * @param key  the key text found, "" when none
     * @param flag on-phone recognition: true when text was found; server: true when the server
     *             answered 400 (it read the picture but found no key)
     */
    void callback(String key, boolean flag);
}
