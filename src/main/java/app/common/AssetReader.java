package app.common;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.logging.Logger;
import app.logging.LoggerFactory;

/**
 * Reads text files from the app's assets folder.
 */
public class AssetReader {
    public static final Logger LOG = LoggerFactory.getLogger(AssetReader.class);

    public final Context context;

    public AssetReader(Context context) {
        this.context = context;
    }

    /**
     * The file's text as UTF-8, or null when it can't be read.
     */
    public String readAssetText(String path) {
        InputStream in = null;
        try {
            in = context.getAssets().open(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoded only after the whole file is read, so a multi-byte character split between
            // two buffer reads stays intact.
            return out.toString("UTF-8");
        } catch (IOException e) {
            LOG.logException('e', "Failed reading asset %s", e, path);
            return null;
        } finally {
            // Closed in finally, so the stream is released on a failed read too.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing left to read
                }
            }
        }
    }
}
