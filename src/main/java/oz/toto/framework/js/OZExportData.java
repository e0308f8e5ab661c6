/*
 * Gives Java callers a stream for a file in the export folder. OZViewer.resolveExportFile maps the
 * name into WebResourceUtil.getExportDir, and a directory gives null just as a missing file does.
 * The caller must check for null and must close the stream it receives.
 */
package oz.toto.framework.js;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import oz.toto.framework.OZTotoObject;
import oz.toto.framework.util.WebResourceUtil;

public class OZExportData extends OZTotoObject {

    /**
     * @param filename a file in the export folder
     * @return its stream, or null when it is missing or resolves outside that folder
     */
    public InputStream getInputStream(String filename) throws IOException {
        File file = OZViewer.resolveExportFile(WebResourceUtil.getExportDir(), filename);
        if (file == null || !file.isFile()) {
            return null;
        }
        return new FileInputStream(file);
    }
}
