/*
 * Keeps script string values as UTF-8 files laid out as storage dir/category/key, so each category
 * is a directory and each key is a file. Every method rebuilds these paths from
 * WebResourceUtil.getStorageDir, and nothing is cached between calls. isInStorage compares
 * canonical paths, so a category or key such as "../x" that resolves outside the storage directory
 * is treated as absent and is never read, written or deleted. Missing items give null, false or an
 * empty array rather than an exception.
 */
package oz.toto.framework.js;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.json.JSONObject;

import oz.toto.framework.OZTotoObject;
import oz.toto.framework.util.WebResourceUtil;

public class OZTotoStorage extends OZTotoObject {

    /**
     *
     * @param category
     * @param key
     * @return string or null
     */
    public String get(String category, String key) {
        String storageBasePath = WebResourceUtil.getStorageDir();

        File dir = new File(storageBasePath + "/" + category);
        if(dir != null && dir.exists() && dir.isDirectory()) {
            File file = new File(storageBasePath + "/" + category + "/" + key);
            // The canonical-path check runs after the existence check, so a path that escapes the
            // storage directory reads as missing.
            if(file == null || !file.exists() || !isInStorage(storageBasePath, file)) {
                return null;
            }
            try {
                // Reads the whole file into memory and decodes it as UTF-8. An I/O failure is
                // printed and returns null, the same as a missing key.
                byte[] buf = WebResourceUtil.readAllBytes(new FileInputStream(file));
                return new String(buf, "utf-8");
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        else {
            return null;
        }
    }


    /**
     * Returns a small descriptor holding only the category and key, not the stored contents. It is
     * null under the same conditions where get returns null.
     */
    public JSONObject data(String category, String key) {
        String storageBasePath = WebResourceUtil.getStorageDir();

        File dir = new File(storageBasePath + "/" + category);
        if(dir != null && dir.exists() && dir.isDirectory()) {
            File file = new File(storageBasePath + "/" + category + "/" + key);
            if(file == null || !file.exists() || !isInStorage(storageBasePath, file)) {
                return null;
            }

            try {
                JSONObject data = new JSONObject();
                data.put("category", category);
                data.put("key", key);

                return data;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        else {
            return null;
        }
    }

    /**
     *
     * @param category
     * @param key
     * @param value
     */
    public void put(String category, String key, String value) {
        String storageBasePath = WebResourceUtil.getStorageDir();
        File dir = new File(storageBasePath + "/" + category);
        File file = new File(storageBasePath + "/" + category + "/" + key);
        // Both the directory and the file are checked before anything is created, so a key that
        // escapes the category is rejected before mkdirs can make directories outside storage.
        if(!isInStorage(storageBasePath, dir) || !isInStorage(storageBasePath, file)) {
            return;
        }
        if(!dir.exists()) {
            // mkdirs creates the storage base too if it is missing. Its result is not checked, so
            // a failure shows up as an IOException when the file is opened.
            dir.mkdirs();
        }

        if(file.exists()) {
            // The old file is deleted first, so put always replaces the whole value instead of
            // overwriting part of it.
            file.delete();
        }

        try {
            // A write failure is only printed. The old value is already gone by then, so the key
            // may end up empty or missing.
            OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(file), "utf-8");
            w.write(value);
            w.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     *
     * @param category
     * @param key
     */
    public void remove(String category, String key) {
        String storageBasePath = WebResourceUtil.getStorageDir();

        File dir = new File(storageBasePath + "/" + category);
        // A missing category is a no-op, and deleting a key that does not exist does nothing.
        if(dir == null || !dir.exists() || !dir.isDirectory()) {
            return;
        }
        File file = new File(storageBasePath + "/" + category + "/" + key);
        if(file != null && file.exists() && isInStorage(storageBasePath, file)) {
            file.delete();
        }
    }

    /**
     *
     * @param category
     * @param key
     * @return containing boolean
     */
    public boolean contains(String category, String key) {
        String storageBasePath = WebResourceUtil.getStorageDir();

        File dir = new File(storageBasePath + "/" + category);

        if(dir != null && dir.exists() && dir.isDirectory()) {
            File file = new File(storageBasePath + "/" + category + "/" + key);
            if(file != null && file.exists() && isInStorage(storageBasePath, file)) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    /**
     *
     * @return category list
     */
    public String[] listCategories() {
        String storageBasePath = WebResourceUtil.getStorageDir();
        File dir = new File(storageBasePath + "/");
        if(dir != null && dir.exists() && dir.isDirectory()) {
            return dir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    // Lists only directories that are not hidden, so files placed directly in the
                    // storage root never show up as categories.
                    if(!filename.startsWith(".")) {
                        File file = new File(dir.getAbsolutePath() + "/" + filename);
                        if(file == null || !file.isDirectory()) {
                            return false;
                        }
                        return true;
                    }
                    else {
                        return false;
                    }
                }
            });
        }
        else {
            return new String[0];
        }
    }


    /**
     * key list
     * @param category
     * @return String[]
     */
    public String[] listKeys(String category) {
        String storageBasePath = WebResourceUtil.getStorageDir();
        File dir = new File(storageBasePath + "/" + category);
        if(dir != null && dir.exists() && dir.isDirectory() && isInStorage(storageBasePath, dir)) {
            // Returns every key in the category whose name does not start with "."; the array
            // order is whatever File.list gives. A missing or escaping category gives an empty
            // array.
            return dir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    System.out.println(dir);
                    if(!filename.startsWith(".")) {
                        return true;
                    }
                    else {
                        return false;
                    }
                }
            });
        }
        else {
            return new String[0];
        }
    }

    /**
     * category existed?
     *
     * @param category
     * @return boolean
     */
    public boolean containsCategory(String category) {
        String storageBasePath = WebResourceUtil.getStorageDir();

        File dir = new File(storageBasePath + "/" + category);
        // Unlike the other checks, this one does not require a directory, so a plain file with
        // that name also counts as an existing category.
        if(dir != null && dir.exists() && isInStorage(storageBasePath, dir)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     *
     * @param category
     */
    public void removeCategory(String category) {
        String storageBasePath = WebResourceUtil.getStorageDir();

        File dir = new File(storageBasePath + "/" + category);
        if(dir == null || !dir.exists() || !isInStorage(storageBasePath, dir)) {
            return;
        }

        // File.delete removes only empty directories, so the keys are deleted first. Dot-named
        // entries are not listed by listKeys and stay behind, and the result of the final delete
        // is ignored.
        String[] keys = listKeys(category);
        for(String key : keys) {
            remove(category, key);
        }

        dir.delete();
    }

    /**
     * Resolves both paths canonically and accepts the base itself or anything under base plus a
     * separator. With base "/data/s", "/data/s/c/k" passes, while "/data/s/../x" (canonical
     * "/data/x") and "/data/sx/k" fail. Failing to resolve either path counts as outside.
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
