/*
 * Applies a generation response to the canvas on the UI thread. It clears the busy flag first,
 * then branches. An ERROR text becomes the status. Otherwise the first response line is decoded
 * from base64 into raw bytes and a scaled preview. The save state is reset so the Save button is
 * offered again.
 */
import javax.microedition.lcdui.Image;

final class GenerateResultHandler implements Runnable {
    private final GenerateTask task;
    private final String respRaw;

    GenerateResultHandler(GenerateTask task, String respRaw) {
        this.task = task; this.respRaw = respRaw;
    }

    public void run() {
        ImageGenCanvas.clearGenerating(GenerateTask.getOwner(task),false);

        if (respRaw.startsWith("ERROR:")) {
            ImageGenCanvas.setStatus(GenerateTask.getOwner(task),respRaw);
        } else {
            try {
                /* split off the first line (base64 data) from the rest */
                String b64       = respRaw;
                String modelName = null;
                // With no newline the whole response is used as base64 and modelName stays null;
                // for "X\nY", b64 is "X" and modelName is "Y".
                int nl = respRaw.indexOf('\n');
                if (nl >= 0) {
                    b64       = respRaw.substring(0, nl).trim();
                    modelName = respRaw.substring(nl + 1).trim();
                }

                /* decode base64 → bytes → Image */
                byte[] imgBytes = Base64Decoder.decode(b64);
                // Bytes are stored before createImage runs; if that call throws, preview stays
                // null from startGeneration, so Save still does nothing.
                ImageGenCanvas.setImageBytes(GenerateTask.getOwner(task),imgBytes);

                Image rawImg = Image.createImage(imgBytes, 0, imgBytes.length);
                ImageGenCanvas.setPreview(GenerateTask.getOwner(task),ImageGenCanvas.scaleToFit(GenerateTask.getOwner(task),rawImg));
                ImageGenCanvas.setDescription(GenerateTask.getOwner(task),modelName);

                ImageGenCanvas.setSaveState(GenerateTask.getOwner(task),null);
                ImageGenCanvas.setStatus(GenerateTask.getOwner(task),"Done! Press 7 or tap Save to keep.");
            } catch (Exception e) {
                ImageGenCanvas.setStatus(GenerateTask.getOwner(task),"ERROR: Decode failed: " + e.getMessage());
            }
        }
        // A final repaint is needed here, because paint only re-queues itself while generating is
        // true.
        GenerateTask.getOwner(task).repaint();
    }
}
