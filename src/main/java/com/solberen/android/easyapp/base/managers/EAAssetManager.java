package com.solberen.android.easyapp.base.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the app's own data: from the assets, or from a root folder on the file system when one
 * is given (the previewer). "<va>" in a path stands for the virtual app's id.
 */
public class EAAssetManager {

    public static final String VIRTUAL_APP_PLACEHOLDER = "<va>";
    public static final String REGULAR_FONT = "fonts/regular.ttf";

    /**
     * An empty rootDirectory counts as none, so the asset is read. Paths are relative both to the
     * root folder and to the assets.
     */
    private static InputStream open(Context context, String rootDirectory, String path) throws IOException {
        if (rootDirectory != null && rootDirectory.length() > 0) {
            return new FileInputStream(new File(rootDirectory, path));
        }
        return context.getAssets().open(path);
    }

    /**
     * The whole text file at path, read as UTF-8.
     */
    public static String getTextAsString(Context context, String rootDirectory, String path) throws IOException {
        StringBuilder text = new StringBuilder();
        // The reader is closed even when reading fails. The bytes are always decoded as UTF-8,
        // whatever the platform default is.
        try (Reader reader = new InputStreamReader(open(context, rootDirectory, path), StandardCharsets.UTF_8)) {
            char[] buffer = new char[4096];
            int read;
            // read() returns -1 at the end of the stream. A buffer of 4096 chars never gives 0, so
            // the loop stops only at the end.
            while ((read = reader.read(buffer)) > 0) {
                text.append(buffer, 0, read);
            }
        }
        return text.toString();
    }

    /**
     * The image at path, with "<va>" replaced by virtualAppID; null when there is no such image,
     * so that callers can fall back to another file.
     */
    public Bitmap getImageFileAsBitmap(Context context, String rootDirectory, String path, String virtualAppID) {
        // String.valueOf turns a null id into the text "null" instead of throwing.
        String resolved = path.replace(VIRTUAL_APP_PLACEHOLDER, String.valueOf(virtualAppID));
        try (InputStream in = open(context, rootDirectory, resolved)) {
            // decodeStream also returns null for a file that is not a decodable image. Callers
            // therefore see a missing file and a broken file the same way.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The regular font from the root folder, or the system's default font when there is none.
     */
    public static Typeface getRegularTypeface(String rootDirectory) {
        // The font is only taken from the root folder. Without one, the assets' regular.ttf is not
        // loaded here.
        if (rootDirectory != null && rootDirectory.length() > 0) {
            File font = new File(rootDirectory, REGULAR_FONT);
            if (font.isFile()) {
                return Typeface.createFromFile(font);
            }
        }
        return Typeface.DEFAULT;
    }

    /**
     * The base URL that a virtual app's web content (style.css, images) resolves against.
     */
    public static String getWebViewBaseURL(String virtualAppID) {
        // The trailing slash makes relative names like style.css resolve inside the app's folder,
        // not next to it.
        return "file:///android_asset/apps/" + virtualAppID + "/";
    }
}
