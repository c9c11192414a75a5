/*
 * Builds a settings screen seeded from the MIDlet's current model index and system prompt. Its
 * Save and Back commands go to the MIDlet as listener, and save() writes the edits back and posts
 * a note to the chat.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class SettingsForm extends Form {
    private AIChatMIDlet midlet;
    private ChoiceGroup modelChoice;
    private TextField personaField;

    private static final Command saveCommand = new Command("Save", Command.OK, 1);
    private static final Command backCommand = new Command("Back", Command.BACK, 2);

    public SettingsForm(AIChatMIDlet midlet) {
        super("Settings");
        this.midlet = midlet;

        modelChoice = new ChoiceGroup("AI Model", Choice.EXCLUSIVE, AIChatMIDlet.modelNames, null);
        // selectedModel must be a valid index into modelNames, or setSelectedIndex throws.
        modelChoice.setSelectedIndex(midlet.selectedModel, true);
        append(modelChoice);

        // A stored prompt longer than 512 characters makes this constructor throw.
        personaField = new TextField("System Persona", midlet.systemPrompt, 512, TextField.ANY);
        append(personaField);

        addCommand(saveCommand);
        addCommand(backCommand);
        setCommandListener(midlet);
    }

    public final void save() {
        midlet.selectedModel = modelChoice.getSelectedIndex();
        String p = personaField.getString().trim();
        // an empty persona keeps the previous one
        if (p.length() > 0) {
            midlet.systemPrompt = p;
        }
        // Appends a two-string entry and scrolls so the confirmation is visible.
        midlet.chatCanvas.messages.addElement(new String[]{"System", "Model: " + midlet.getModelName()});
        midlet.chatCanvas.scrollToBottom();
    }
}
