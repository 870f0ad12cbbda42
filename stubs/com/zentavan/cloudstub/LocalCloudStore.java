// Stand-in for the remote cloud store (the Dropbox files API), which can't be reached here: a
// folder on the device, files/cloud-store, that really receives copies of the uploaded files and
// deletes them. Remote paths such as "/name.wav" are relative to that folder.
package com.zentavan.cloudstub;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The linked account's files, kept in a folder on the device.
 */
public class LocalCloudStore {
    private final File root;

    public LocalCloudStore(Context context) {
        root = new File(context.getFilesDir(), "cloud-store");
    }

    /**
     * Copies the stream to the remote path, replacing any file there, and closes the stream.
     * Returns the remote path.
     */
    public String upload(InputStream in, String remotePath) throws IOException {
        File target = new File(root, remotePath);
        target.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return remotePath;
    }

    /**
     * Returns false when no file is at the remote path.
     */
    public boolean delete(String remotePath) {
        return new File(root, remotePath).delete();
    }
}
