/*
 * Finishes a file load on the UI thread. It clears the picker's loading flag, then branches. On
 * error it shows the message in the picker and repaints it. Otherwise it passes the path and bytes
 * to getChat's setImage and makes that object the current display.
 */
import javax.microedition.lcdui.Display;

final class LoadResultTask implements Runnable {
    private final FileLoader loader;
    private final String[] errors;
    private final byte[][] contents;

    LoadResultTask(FileLoader loader, String[] errors, byte[][] contents) {
        this.loader = loader;
        this.errors = errors;
        this.contents = contents;
    }

    public void run() {
        DrivePicker.setLoading(FileLoader.getOwner(loader), false);
        // An error takes priority, and contents[0] is read only when no error was recorded.
        if (errors[0] != null) {
            DrivePicker.setStatus(FileLoader.getOwner(loader), 
                "Error: " + errors[0]);
            FileLoader.getOwner(loader).repaint();
        } else {
            DrivePicker.getChat(FileLoader.getOwner(loader)).setImage(
                FileLoader.getPath(loader), contents[0]);
            Display.getDisplay(DrivePicker.getMidlet(FileLoader.getOwner(loader)))
                .setCurrent(DrivePicker.getChat(FileLoader.getOwner(loader)));
        }
    }
}
