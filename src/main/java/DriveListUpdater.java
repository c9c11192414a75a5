/*
 * Applies a drive listing to the picker on the display thread: it installs the roots as entries,
 * ends loading and sets a status that says whether any drive was found.
 */
import java.util.Vector;

final class DriveListUpdater implements Runnable {
    private final DriveLister lister;
    private final Vector roots;

    DriveListUpdater(DriveLister l, Vector r) {
        this.lister = l;
        this.roots = r;
    }

    public final void run() {
        DrivePicker.setEntries(DriveLister.getPicker(lister), roots);
        DrivePicker.setLoading(DriveLister.getPicker(lister), false);
        DrivePicker.setStatus(DriveLister.getPicker(lister), roots.size() == 0 ? "No drives found" : "Select a drive");
        DriveLister.getPicker(lister).repaint();
    }
}
