/* Stand-in for the selrerix push SDK's manager (not served): the AppKey that a_2 falls back on. */
package io.selrerix.android.manager;

public final class SelreRixManager {
    /** An app key set in code, used when the manifest gives none. */
    public static String AppKey = "";
}
