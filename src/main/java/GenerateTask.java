/*
 * Runs the blocking HTTP request off the UI thread, then queues a GenerateResultHandler with the
 * raw response through Display.callSerially so canvas fields change on the UI thread.
 */
import javax.microedition.lcdui.Display;

final class GenerateTask implements Runnable {
    private final ImageGenCanvas owner;
    private final String prompt;

    GenerateTask(ImageGenCanvas owner, String prompt) {
        this.owner = owner; this.prompt = prompt;
    }

    public void run() {
        final String respRaw = ImageGenCanvas.fetchImage(owner, prompt);
        Display.getDisplay(ImageGenCanvas.getMidlet(owner))
               .callSerially(new GenerateResultHandler(this, respRaw));
    }

    static ImageGenCanvas getOwner(GenerateTask t) { return t.owner; }
}
