/*
 * Collects file system roots on a worker thread and hands them to DriveListUpdater through
 * callSerially, so the picker is only changed on the display thread.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Display;

final class DriveLister implements Runnable {
    private final DrivePicker picker;

    DriveLister(DrivePicker p) {
        this.picker = p;
    }

    public final void run() {
        Vector roots = new Vector();
        try {
            Enumeration rl = FileSystemRegistry.listRoots();
            while (rl.hasMoreElements()) {
                String r = (String) rl.nextElement();
                roots.addElement(new FileEntry(r, true));
            }
        } catch (Exception e) {
            roots.addElement(new FileEntry("E:/", true));
            roots.addElement(new FileEntry("C:/", true));
        }
        Display.getDisplay(DrivePicker.getMidlet(picker)).callSerially(new DriveListUpdater(this, roots));
    }

    static DrivePicker getPicker(DriveLister lister) {
        return lister.picker;
    }
}
