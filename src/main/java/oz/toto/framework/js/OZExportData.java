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
        String dirPath = WebResourceUtil.getExportDir();
        File base = new File(dirPath + "/").getCanonicalFile();
        File file = new File(dirPath + "/" + filename).getCanonicalFile();
        if (!file.getPath().startsWith(base.getPath() + File.separator) || !file.isFile()) {
            return null;
        }
        return new FileInputStream(file);
    }
}
