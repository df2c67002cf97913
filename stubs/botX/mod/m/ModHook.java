// Stand-in for a foreign hook that LaunchActivity calls first thing; its code cannot be had.
// Written from its caller, it does nothing.
package botX.mod.m;

import android.app.Activity;

public class ModHook {
    public static void get(Activity activity) {
    }
}
