/*
 * Applies a folder listing on the display thread. If err[0] holds a message, only the status
 * changes, so entries stay empty from loadFolder and currentPath still names the previous folder.
 * Otherwise entries, currentPath and an item-count status are installed together.
 */
import java.util.Vector;

final class FolderLoadedUpdater implements Runnable {
    private final FolderLoader loader;
    private final String[] err;
    private final Vector items;

    FolderLoadedUpdater(FolderLoader l, String[] e, Vector i) {
        this.loader = l;
        this.err = e;
        this.items = i;
    }

    public final void run() {
        DrivePicker.setLoading(FolderLoader.getPicker(loader), false);
        if (err[0] != null) {
            DrivePicker.setStatus(FolderLoader.getPicker(loader), "Error: " + err[0]);
        } else {
            DrivePicker.setEntries(FolderLoader.getPicker(loader), items);
            DrivePicker.setCurrentPath(FolderLoader.getPicker(loader), FolderLoader.getPath(loader));
            DrivePicker.setStatus(FolderLoader.getPicker(loader),
                    DrivePicker.getEntries(FolderLoader.getPicker(loader)).size() == 0 ? "Empty folder"
                    : DrivePicker.getEntries(FolderLoader.getPicker(loader)).size() + " items");
        }
        FolderLoader.getPicker(loader).repaint();
    }
}
