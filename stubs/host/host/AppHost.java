// The host's part: what Robolectric lacks of a device, set up before each test and by StartApp.
package host;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import java.security.Security;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    @Before
    public void setUpHost() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webView);
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        StubServer.start();
        StubServer.reset();
    }
}
