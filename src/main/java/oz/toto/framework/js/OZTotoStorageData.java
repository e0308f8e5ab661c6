/*
 * Works on the same category/key file layout as OZTotoStorage, adding streamed reading, size
 * queries and appending for large stored items. Every operation first requires the category
 * directory to exist and the file to exist inside the storage directory. Missing items and errors
 * are reported as null, -1 or a silent no-op rather than thrown.
 */
package oz.toto.framework.js;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;

import oz.toto.framework.OZTotoObject;
import oz.toto.framework.util.WebResourceUtil;

public class OZTotoStorageData extends OZTotoObject {

    /**
     *
     * @param category
     * @param key
     * @return string or null
     */
    public String get(String category, String key) {
        try {
            String storageBasePath = WebResourceUtil.getStorageDir();

            File dir = new File(storageBasePath + "/" + category);
            // The category must be an existing directory before the key file is even considered.
            if(dir == null || !dir.exists() || !dir.isDirectory()) {
                return null;
            }
            File file = new File(storageBasePath + "/" + category + "/" + key);
            if(file == null || !file.exists() || !isInStorage(storageBasePath, file)) {
                return null;
            }
            byte[] buf = WebResourceUtil.readAllBytes(new FileInputStream(file));
            return new String(buf, "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * The reader is returned open, and the caller owns it and must close it. The HTTP client
     * closes it in a finally block. Null means the category or key is missing, or the file could
     * not be opened.
     */
    public FileReader getFileReader(String category, String key) {
        try {
            String storageBasePath = WebResourceUtil.getStorageDir();

            File dir = new File(storageBasePath + "/" + category);
            if(dir == null || !dir.exists() || !dir.isDirectory()) {
                return null;
            }
            File file = new File(storageBasePath + "/" + category + "/" + key);
            if(file == null || !file.exists() || !isInStorage(storageBasePath, file)) {
                return null;
            }
            return new FileReader(file);
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the file length in bytes, or -1 when the item is missing or any error occurs. The
     * int cast wraps for files larger than Integer.MAX_VALUE.
     */
    public int size(String category, String key) {
        RandomAccessFile rf = null;
        try {
            String storageBasePath = WebResourceUtil.getStorageDir();

            File dir = new File(storageBasePath + "/" + category);
            if(dir == null || !dir.exists() || !dir.isDirectory()) {
                return -1;
            }
            File file = new File(storageBasePath + "/" + category + "/" + key);
            if(file == null || !file.exists() || !isInStorage(storageBasePath, file)) {
                return -1;
            }
            rf = new RandomAccessFile(file, "r");
            return (int) rf.length();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        finally {
            if(rf != null) {
                try {
                    // The file handle is closed on every path, including the early -1 returns.
                    rf.close();
                } catch (Exception ignore) { }
            }
        }
    }

    /**
     * Only extends files that already exist and never creates one, so put must have stored the
     * item first. For example, a 10-byte file appended with "ab" grows to 12 bytes. Errors are
     * printed and dropped.
     */
    public void append(String category, String key, String value) {
        RandomAccessFile rf = null;
        try {
            String storageBasePath = WebResourceUtil.getStorageDir();

            File dir = new File(storageBasePath + "/" + category);
            if(dir == null || !dir.exists() || !dir.isDirectory()) {
                return;
            }
            File file = new File(storageBasePath + "/" + category + "/" + key);
            if(file == null || !file.exists() || !isInStorage(storageBasePath, file)) {
                return;
            }
            rf = new RandomAccessFile(file, "rw");
            long start = rf.length();
            // Seeking to the current length puts the UTF-8 bytes after the existing content
            // instead of overwriting from the start.
            rf.seek(start);
            rf.write(value.getBytes("utf-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(rf != null) {
                try {
                    rf.close();
                } catch (Exception ignore) { }
            }
        }
    }

    /**
     * Applies the same canonical-path rule as OZTotoStorage's isInStorage: the target must be the
     * base itself or lie under base plus a separator, so ".." components cannot reach files
     * outside storage.
     */
    private static boolean isInStorage(String storageBasePath, File file) {
        try {
            String base = new File(storageBasePath + "/").getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

}
