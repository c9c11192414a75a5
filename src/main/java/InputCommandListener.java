/*
 * Handles the two commands of the TextBox opened by ChatCanvas.openTextInput. Send with non-blank
 * text clears the draft, appends a User message, turns on the waiting indicator and starts a
 * request. When an image is attached, it takes the vision path and consumes the image; otherwise
 * it takes the text path with the selected model's endpoint. Cancel keeps the typed text as the
 * next draft, and both paths return to the chat canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

final class InputCommandListener implements CommandListener {
    private final ChatCanvas canvas;
    private final TextBox    inputBox;

    InputCommandListener(ChatCanvas canvas, TextBox box) {
        this.canvas   = canvas;
        this.inputBox = box;
    }

    public final void commandAction(Command c, Displayable d) {
        Display disp = Display.getDisplay(canvas.midlet);
        if (c.getCommandType() == Command.OK) {
            String raw = inputBox.getString().trim();
            // Input that is blank after trimming sends nothing and leaves draft as it was.
            if (raw.length() > 0) {
                // Clear draft before sending
                canvas.draft = "";
                // Append user bubble
                canvas.messages.addElement(new String[]{ "User", raw });
                canvas.scrollToBottom();
                canvas.repaint();
                // waiting is set before the request thread starts, so the indicator shows and new
                // input is blocked at once; with lastFrameTime set to now, the first dot appears
                // after about 420 ms.
                canvas.waiting       = true;
                canvas.dotFrame      = 0;
                canvas.lastFrameTime = System.currentTimeMillis();
                if (canvas.pendingImage != null) {
                    byte[] imgData = canvas.pendingImage;
                    // The image is taken off the canvas before sending, so it goes with this
                    // message only.
                    canvas.pendingImage = null;
                    ChatCanvas.resetDraft(canvas, null);
                    ChatCanvas.sendWithImage(canvas, imgData, raw);
                } else {
                    // The endpoint is chosen by selectedModel at send time, so a model change
                    // affects only later messages.
                    ChatCanvas.sendText(canvas, AIChatMIDlet.modelUrls[canvas.midlet.selectedModel], raw);
                }
            }
        } else {
            canvas.draft = inputBox.getString();
        }
        disp.setCurrent(canvas);
        canvas.repaint();
    }
}
