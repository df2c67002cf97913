// Stand-in for Browservio's BrowserActivity (a separate browser program that is not served): a plain
// activity showing a web view. The main screen starts it with the extra proxy_port.
package tipz.browservio.webview.tabbies;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class BrowserActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new WebView(this));
    }
}
