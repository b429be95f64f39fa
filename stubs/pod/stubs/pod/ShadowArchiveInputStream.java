/*
 * Part of the pod stand-in's DFU mode (see PodBootloader), for the host: the Nordic DFU library reads a
 * firmware ZIP with its ArchiveInputStream, which names each entry by its canonical path taken relative
 * to the process's working directory. On a phone that directory is "/", so "manifest.json" stays
 * "manifest.json"; under Robolectric the JVM's working directory is the project folder, the names come
 * out as "<folder>/manifest.json" and no entry is ever found. This shadow names the entries as on a
 * phone, from "/"; the rest of the library's reading is its own.
 */
package stubs.pod;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "no.nordicsemi.android.dfu.internal.ArchiveInputStream", isInAndroidSdk = false)
public class ShadowArchiveInputStream {

    @Implementation
    protected String validateFilename(String filename, String intendedDir) throws IOException {
        String path = new File("/", filename).getCanonicalPath();
        String dir = new File("/", intendedDir).getCanonicalPath();
        if (!path.startsWith(dir)) {
            throw new IllegalStateException("File is outside extraction target directory.");
        }
        return path.substring(1);
    }
}
