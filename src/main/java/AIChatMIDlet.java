/*
 * Entry point of the MIDlet: startApp binds the display, builds the chat and image-generation
 * canvases and shows the chat screen. The public fields hold state that the screens read, chiefly
 * the index into the two parallel model arrays. commandAction serves the settings form, switching
 * back to the chat canvas after Save or Back. showSettings is the shared route that other screens
 * call to open that form.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * LLM chat MIDlet.
 */
public class AIChatMIDlet extends MIDlet implements CommandListener {

    private Display        display;
    public ChatCanvas     chatCanvas;
    public ImageGenCanvas imageGenCanvas;
    private SettingsForm   settingsForm;

    // Mutable state read by ChatCanvas
    public int    selectedModel = 7;
    public String systemPrompt  = "You are a helpful, concise AI assistant.";

    // Model registry:
    public static final String[] modelNames = {
        "Kimi K2.6",
        "Gemma 4 26B(Google)",
        "GLM 4.7 Flash",
        "Granite 4.0 Micro(IBM)",
        "Gemma SEA-LION 27B(Google)",
        "Mistral Small 24B",
        "Llama 4 Scout 17B",
        "QwQ 32B(Qwen)",
        "Qwen2.5 Coder 32B",
        "Llama 3.2 1B"
        
    };
   
    /**
     * Parallel to modelNames: entry i here is the endpoint for the model named at index i, so both
     * arrays must keep the same length and order.
     */
    public static final String[] modelUrls = {
        "http://kimi.llm-proxy.example",
        "http://gemma426.llm-proxy.example",
        "http://glm47.llm-proxy.example",
        "http://granite.llm-proxy.example",
        "http://gsl.llm-proxy.example",
        "http://mistral.llm-proxy.example",
        "http://llmascout.llm-proxy.example",
        "http://qwq.llm-proxy.example",
        "http://qwen25.llm-proxy.example",
        "http://llma321.llm-proxy.example"
        
    };

    public final String getModelName() {
        // selectedModel must stay within 0 to modelNames.length - 1; any other value throws
        // ArrayIndexOutOfBoundsException here, on every paint of a non-user bubble.
        return modelNames[selectedModel];
    }

    // Lifecycle
    public void startApp() {
        display     = Display.getDisplay(this);
        chatCanvas  = new ChatCanvas(this);
        imageGenCanvas = new ImageGenCanvas(this);
        display.setCurrent(chatCanvas);
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    // Navigation
    public void commandAction(Command c, Displayable d) {
        String label = c.getLabel();

        // Commands are matched by label text, so a label change on any screen must be mirrored
        // here; Save and Back act only when the source is the settings form.
        if (label.equals("Settings")) {
            showSettings();

        } else if (label.equals("Save") && d instanceof SettingsForm) {
            // settingsForm is assigned in showSettings, which has already run by the time the form
            // is on screen and able to send Save.
            settingsForm.save();
            display.setCurrent(chatCanvas);

        } else if (label.equals("Back") && d instanceof SettingsForm) {
            display.setCurrent(chatCanvas);
        }
    }

    public final void showSettings() {
        // A new form is built on every call and kept in the field, so the Save branch saves the
        // form that is currently shown.
        settingsForm = new SettingsForm(this);
        display.setCurrent(settingsForm);
    }

}
