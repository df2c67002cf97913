// Stand-in for a foreign hook that MainActivityController calls after an ad placement; its code
// cannot be had. Written from its callers, it does nothing.
package Uz;

public class Ts897 {
    public static void a() {
    }
}
