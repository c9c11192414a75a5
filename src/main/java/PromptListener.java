/*
 * Handles the prompt TextBox's commands. On an OK command with non-blank text, it shows the canvas
 * again and starts generation with the trimmed prompt. Any other command, or a blank prompt, just
 * shows the canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

final class PromptListener implements CommandListener {
    private final TextBox promptBox;
    private final ImageGenCanvas owner;

    PromptListener(ImageGenCanvas owner, TextBox promptBox) {
        this.owner    = owner;
        this.promptBox = promptBox;
    }

    public void commandAction(Command c, Displayable d) {
        Display disp = Display.getDisplay(ImageGenCanvas.getMidlet(owner));
        // The command is identified by its type, not its label.
        if (c.getCommandType() == Command.OK) {
            String prompt = promptBox.getString().trim();
            if (prompt.length() > 0) {
                disp.setCurrent(owner);
                ImageGenCanvas.startGeneration(owner, prompt);
                return;
            }
        }
        disp.setCurrent(owner);
    }
}
