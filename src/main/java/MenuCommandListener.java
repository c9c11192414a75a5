/*
 * Routes the chat canvas's softkey menu commands by label to the same actions that taps and keys
 * reach: the input box, the settings form, the image-generation canvas and the image picker.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

final class MenuCommandListener implements CommandListener {
    private final ChatCanvas canvas;

    MenuCommandListener(ChatCanvas canvas) {
        this.canvas = canvas;
    }

    public final void commandAction(Command c, Displayable d) {
        // "Models" opens settings, the same as the header pill, and "Img Gen" shows imageGenCanvas.
        String lbl = c.getLabel();
        // Labels must match the strings created in the ChatCanvas constructor exactly; any other
        // label is ignored.
        if ("Message".equals(lbl))       { canvas.openTextInput(); }
        else if ("Models".equals(lbl))   { canvas.midlet.showSettings(); }
        else if ("Img Gen".equals(lbl))  {
            Display.getDisplay(canvas.midlet).setCurrent(canvas.midlet.imageGenCanvas);
        } else if ("Pick Img".equals(lbl)) { canvas.openImagePicker(); }
    }
}
