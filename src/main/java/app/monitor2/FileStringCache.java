/*
 * Stores one string in a file under the app cache directory and falls back to a default when the
 * file is absent or empty.
 */
package app.monitor2;

import android.app.Application;
import android.text.TextUtils;

import java.io.File;

import util.FileUtils;

public class FileStringCache implements ValueCache<String> {

    private String path;

    public FileStringCache(Application app, String fileName) {
        // Files go in an app_monitor subfolder, which this class does not create itself.
        path = app.getCacheDir() + File.separator + "app_monitor" + File.separator + fileName;
    }

    @Override
    public String load(String defValue) {
        File file = new File(path);
        if (file.isDirectory() || !file.exists()) {
            return defValue;
        }
        String result = FileUtils.readFile(path);
        // An empty file counts as unset, so saving "" makes later loads return the default.
        return (result == null || result.length() == 0) ? defValue : result;
    }

    @Override
    public void save(String v) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        if (v == null) {
            return;
        }
        File file = new File(path);
        FileUtils.writeFile(file, v);
    }
}
