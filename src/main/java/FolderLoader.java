/*
 * Lists one folder on a worker thread and sorts it with DrivePicker.sortEntries. It always posts
 * the result to FolderLoadedUpdater through callSerially, with err[0] left null on success or set
 * to a message on failure.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Display;

final class FolderLoader implements Runnable {
    private final DrivePicker picker;
    private final String path;

    FolderLoader(DrivePicker p, String s) {
        this.picker = p;
        this.path = s;
    }

    public final void run() {
        Vector items = new Vector();
        String[] err = {null};
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open("file:///" + path, Connector.READ);
            if (!fc.exists()) { err[0] = "Path not found"; }
            else {
                Enumeration files = fc.list();
                while (files.hasMoreElements()) {
                    String name = (String) files.nextElement();
                    // FileConnection.list marks directories with a trailing "/". It is stripped
                    // for display, and openSelected adds it back when building the next path.
                    boolean isDir = name.endsWith("/");
                    String display = isDir ? name.substring(0, name.length() - 1) : name;
                    items.addElement(new FileEntry(display, isDir));
                }
                DrivePicker.sortEntries(picker, items);
            }
        } catch (Exception e) {
            // Exceptions without a message fall back to toString, so the status is never "Error:
            // null".
            err[0] = e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            try { if (fc != null) fc.close(); } catch (Exception e) {}
        }
        Display.getDisplay(DrivePicker.getMidlet(picker)).callSerially(new FolderLoadedUpdater(this, err, items));
    }

    static DrivePicker getPicker(FolderLoader loader) {
        return loader.picker;
    }

    static String getPath(FolderLoader loader) {
        return loader.path;
    }
}
