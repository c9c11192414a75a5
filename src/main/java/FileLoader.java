/*
 * Loads a whole file from the device file system on a background thread and hands the outcome back
 * to the UI thread. run opens the path and rejects a missing file or one over 350 KB. Otherwise it
 * reads every byte into memory. It records either the bytes or an error text in one-element
 * arrays, which a LoadResultTask receives through Display.callSerially. The static getters let
 * that task reach the picker and path.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Display;

/** Reads a full file into memory, returns via Display.callSerially */
final class FileLoader implements Runnable {
    private final DrivePicker owner;
    private final String path;       /* path below "file:///" */

    FileLoader(DrivePicker owner, String path) {
        this.owner = owner; this.path = path;
    }

    public void run() {
        FileConnection fc       = null;
        InputStream    is       = null;
        byte[][]       data     = { null };
        String[]       err      = { null };

        try {
            fc = (FileConnection) Connector.open(
                "file:///" + path, Connector.READ);

            if (!fc.exists()) {
                err[0] = "File not found";
            } else {
                long size = fc.fileSize();
                // 350 * 1024 = 358400 bytes; below this limit the (int) cast of the size cannot
                // overflow.
                if (size > 350 * 1024) {
                    err[0] = "Too large (max 350 KB)";
                } else {
                    is = fc.openInputStream();
                    byte[] buf = new byte[(int) size];
                    int off = 0;
                    // read may return fewer bytes than asked, so the loop keeps reading until the
                    // buffer is full or the stream ends; on an early end the rest of the buffer
                    // stays zero.
                    while (off < buf.length) {
                        int n = is.read(buf, off, buf.length - off);
                        if (n < 0) break;
                        off += n;
                    }
                    data[0] = buf;
                }
            }
        } catch (Exception e) {
            // Some exceptions have a null message, so toString is used then; this keeps err[0]
            // non-null, which is how LoadResultTask detects failure.
            err[0] = e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            try { if (is != null) is.close(); } catch (Exception e2) {}
            try { if (fc != null) fc.close(); } catch (Exception e2) {}
        }

        Display.getDisplay(DrivePicker.getMidlet(owner))
               .callSerially(new LoadResultTask(this, err, data));
    }

    static DrivePicker getOwner(FileLoader loader) { return loader.owner; }

    static String getPath(FileLoader loader) { return loader.path; }
}
