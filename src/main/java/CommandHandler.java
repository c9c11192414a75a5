/*
 * Routes the canvas's soft-key commands by comparing each command's label text: Create opens the
 * prompt box, Save starts a save, Back returns to chat, and any other label is ignored.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class CommandHandler implements CommandListener {
    private final ImageGenCanvas owner;

    CommandHandler(ImageGenCanvas owner) {
        this.owner = owner;
    }

    public void commandAction(Command c, Displayable d) {
        String label = c.getLabel();
        if ("Create".equals(label))       ImageGenCanvas.openPromptBox(owner);
        else if ("Save".equals(label))    ImageGenCanvas.triggerSave(owner);
        else if ("Back".equals(label))    ImageGenCanvas.triggerChat(owner);
    }
}
