/*
 * Writes the image on a background thread, then posts the result to a SaveResultHandler through
 * callSerially so UI state changes on the UI thread.
 */
import javax.microedition.lcdui.Display;

final class SaveTask implements Runnable {
    private final ImageGenCanvas owner;
    SaveTask(ImageGenCanvas owner) { this.owner = owner; }
    public void run() {
        final String err = ImageGenCanvas.runSaveToFile(owner);
        Display.getDisplay(ImageGenCanvas.getMidlet(owner))
               .callSerially(new SaveResultHandler(this, err));
    }
    static ImageGenCanvas getOwner(SaveTask t) { return t.owner; }
}
