package mt.cydalin.baselibrary.utils;

/**
 * Switch for the screens that move their content out of the soft keyboard's way: while flag is
 * true they hide their step header and scroll their buttons up when the keyboard opens.
 */
public final class SoftInputUtil {

    public static boolean flag = true;

    private SoftInputUtil() {
    }
}
