/*
 * Stand-in for the app store's billing service, which can't be had here: nothing is paid, so the
 * full version is not owned, unless a test's own call to setOwned says so.
 */
package stubs.billing;

public class Billing {

    static boolean owned;

    public static boolean isFullVersionOwned() {
        return owned;
    }

    /** For tests only. */
    public static void setOwned(boolean isOwned) {
        owned = isOwned;
    }
}
