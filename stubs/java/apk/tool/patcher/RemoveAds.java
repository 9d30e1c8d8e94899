// Stand-in for the ad-removal patch hook: there are no ads here, so it does nothing.
package apk.tool.patcher;

public class RemoveAds {
    public static void Zero() {
    }
}
