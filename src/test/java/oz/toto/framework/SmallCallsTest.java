/*
 * Checks small static helpers: the debug flag, the version string, domain sanitizing, the
 * emptiness check, density-suffix stripping and stream reading.
 */
package oz.toto.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import oz.toto.framework.js.Version;
import oz.toto.framework.util.WebResourceUtil;

@RunWith(RobolectricTestRunner.class)
public class SmallCallsTest {
    @Test
    public void publicHelpersAnswerAsTheirCallersExpect() {
        OZTotoWebView.setDebugMode(true);
        assertTrue(OZTotoWebView.getDebugMode());
        OZTotoWebView.setDebugMode(false);
        assertFalse(OZTotoWebView.getDebugMode());

        assertTrue(Version.getVersionStr().startsWith("OZToto EngineVersion=1.4.0.3, ScriptVersion=1.4.0.3"));
        assertEquals("ab8080_oz_x20y", ManifestLoader.sanitizeDomain("https://a.b:8080/x%20y"));

        assertTrue(WebResourceUtil.isEmpty(null));
        assertTrue(WebResourceUtil.isEmpty(""));
        // Only null and the empty string count as empty; a single space does not.
        assertFalse(WebResourceUtil.isEmpty(" "));
        // At density 1.5 the @2x suffix is removed, and at 2 it is kept. The static density is set
        // back to 1 afterwards because other tests share it.
        ViewerEnvironment.scaledDensity = 1.5f;
        assertEquals("totoresource/home.png", WebResourceUtil.stripDensitySuffix("totoresource/home@2x.png"));
        ViewerEnvironment.scaledDensity = 2f;
        assertEquals("totoresource/home@2x.png", WebResourceUtil.stripDensitySuffix("totoresource/home@2x.png"));
        ViewerEnvironment.scaledDensity = 1f;
        assertEquals(3, WebResourceUtil.readAllBytes(new java.io.ByteArrayInputStream(new byte[3])).length);
    }
}
