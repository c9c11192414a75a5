/*
 * Draws and drives the chat screen: paint lays out the message list inside a scrolled, clipped
 * band between a fixed header and an input bar, and recomputes contentHeight, which the scroll
 * helpers use to bound scrollY. Touch, keypad and the softkey listener all lead to the same few
 * actions: a TextBox for input, the settings form, the image-generation canvas or the image
 * picker. InputCommandListener reads and writes draft, pendingImage, messages and the waiting
 * fields, then starts a request through the static helpers, each of which runs its request on a
 * new thread.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Main chat canvas.
 */
public final class ChatCanvas extends Canvas {

    public  AIChatMIDlet midlet;
    private Font        boldFont, bodyFont, smallFont, italicFont;
    /**
     * Each element is a two-string array {role, text}; "User" gets a right-hand bubble, "System" a
     * centred label, and any other role a left-hand bubble under the model name.
     */
    public Vector messages;

    // Vertical scroll offset (pixels).
    private int scrollY = 0;
    // Total content height of all messages (computed per paint).
    private int contentHeight = 0;

    // Pointer drag tracking for scrollable content.
    private int  pointerY  = 0;
    private boolean dragging = false;

    // Loading state
    boolean  waiting       = false;
    /**
     * While waiting is true, dotFrame cycles 0 to 3 and lastFrameTime marks when it last advanced;
     * together they drive the typing indicator in paint.
     */
    int     dotFrame      = 0;
    long    lastFrameTime = 0;

    // Text staged for next TextBox open
    String draft = "";

    // Attached image

    byte[]   pendingImage     = null;

    public ChatCanvas(AIChatMIDlet midlet) {
        this.midlet = midlet;

        boldFont   = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,      Font.SIZE_SMALL);
        bodyFont   = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,     Font.SIZE_SMALL);
        italicFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC,    Font.SIZE_SMALL);
        smallFont  = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,     Font.SIZE_SMALL);

        messages = new Vector();
        messages.addElement(new String[]{ "System", "MultiModel LLM client on Symbian" });
        messages.addElement(new String[]{ "AI",     "Hello! Welcome to Vapor :D, Ultimate LLM client ever built for Symbian / S40. Tap Models to choose a model, or Img to generate images. Use right or left keys to explore app on non touch devices. Currently it can be quite annoying to explore the app on non Touch devices XD " });

        // 1. Message -> Input Box
        addCommand(new Command("Message",   Command.SCREEN, 1));
        // 2. Models  -> Model Selection Screen
        addCommand(new Command("Models",    Command.SCREEN, 2));
        // 3. Img Gen -> Image Gen Screen
        addCommand(new Command("Img Gen",   Command.SCREEN, 3));
        // 4. Pick Img-> Image Picker
        addCommand(new Command("Pick Img",  Command.SCREEN, 4));

        // One listener serves all four menu commands, matching them by the label strings created
        // here.
        setCommandListener(new MenuCommandListener(this));
    }

    // paint
    protected final void paint(Graphics g) {
        int W = getWidth(), H = getHeight();
        g.setColor(0x0D0F14);
        g.fillRect(0, 0, W, H);

        final int HEADER_H  = 40;
        final int INPUT_H   = 46;
        // Example with H = 320: VIEW_H = 274, so the chat band spans y 40 to 274 and is 234 pixels
        // tall; scrollToBottom and clampScroll repeat the 40 and 46 constants and must change with
        // them.
        final int VIEW_H    = H - INPUT_H;
        final int CONTENT_H = VIEW_H - HEADER_H;   // visible chat area

        // Translate: shift content up by scrollY (scrollY=0 → showing top, etc.)
        // Setup clip to the scrollable region so rows outside don't bleed.
        int oldClipX  = g.getClipX();
        int oldClipY  = g.getClipY();
        int oldClipW  = g.getClipWidth();
        int oldClipH  = g.getClipHeight();

        // Clipping to the chat band and translating by -scrollY lets messages be laid out in
        // content coordinates, while rows scrolled out of view are cut off instead of covering the
        // header or input bar.
        g.setClip(0, HEADER_H, W, CONTENT_H);
        g.translate(0, -scrollY);

        int    y       = HEADER_H + 10;
        int    bubbleH;
 
        // Bubbles take at most 80 percent of the width; with W = 240 that is 192 pixels, leaving
        // 168 for wrapped text after padding on both sides.
        int    maxBW   = (int)(W * 0.80);

        for (int i = 0; i < messages.size(); i++) {
            String[] msg  = (String[]) messages.elementAt(i);
            String   role = msg[0];
            String   text = msg[1];
            boolean  isUser   = "User".equals(role);
            boolean  isSystem = "System".equals(role);
            if (isSystem) {
                // System labels are drawn as one unwrapped line, centred on the screen.
                int labelW = italicFont.stringWidth(text) + 20;
                int lblH   = italicFont.getHeight() + 6;
                int lblX   = (W - labelW) / 2;
                g.setColor(0x374151);
                g.fillRoundRect(lblX, y, labelW, lblH, 8, 8);
                g.setFont(italicFont);
                g.setColor(0x4B5563);
                g.drawString(text, W / 2, y + 3, Graphics.TOP | Graphics.HCENTER);
                y += lblH + 8;
            } else {
                final int PAD_X  = 12;
                final int PAD_Y  = 7;
                final int TAIL_H = 8;

                Vector wrapped = wrapText(text, maxBW - PAD_X * 2, bodyFont);
                int textH = bodyFont.getHeight() * wrapped.size();
                bubbleH   = textH + PAD_Y * 2;

                int textW = 0;
                for (int li = 0; li < wrapped.size(); li++) {
                    int lw = bodyFont.stringWidth((String) wrapped.elementAt(li));
                    if (lw > textW) textW = lw;
                }
                // Bubble width follows the widest wrapped line, so short replies get narrow
                // bubbles, capped at maxBW.
                int bubbleW = textW + PAD_X * 2;
                if (bubbleW > maxBW) bubbleW = maxBW;

                int bx = isUser ? W - bubbleW - 10 : 10;
                // Non-user bubbles start one small-font line lower to leave room for the model
                // label drawn at y.
                int by = y + (isUser ? 0 : smallFont.getHeight() + 4);
                if (!isUser) {
                    g.setFont(smallFont);
                    g.setColor(0x3B82F6);
                    // The label is the currently selected model name, read afresh at each paint.
                    g.drawString(midlet.getModelName(), bx + PAD_X, y,
                             Graphics.TOP | Graphics.LEFT);
                }
                if (isUser) {
                    g.setColor(0x1A4DB5);
                    // User bubbles get a darker copy offset by 2 and 3 pixels as a shadow; other
                    // bubbles get a one-pixel outline instead.
                    g.fillRoundRect(bx + 2, by + 3, bubbleW, bubbleH, 16, 16);
                } else {
                    g.setColor(0x2A2E38);
                    g.drawRoundRect(bx - 1, by - 1, bubbleW + 2, bubbleH + 2, 16, 16);
                }
                g.setColor(isUser ? 0x2563EB : 0x1A1D24);
                g.fillRoundRect(bx, by, bubbleW, bubbleH, 16, 16);
                g.setFont(bodyFont);
                g.setColor(0xF0F2F7);
                for (int li = 0; li < wrapped.size(); li++) {
                    g.drawString((String) wrapped.elementAt(li),
                                 bx + PAD_X, by + PAD_Y + li * bodyFont.getHeight(),
                                 Graphics.TOP | Graphics.LEFT);
                }
                if (isUser) {
                    g.setColor(0x2563EB);
                    int tx = bx + bubbleW - 6, ty = by + bubbleH - TAIL_H;
                    // The tail is a right triangle at the lower corner, pointing right for the
                    // user and left for other roles, filled in the bubble colour.
                    g.fillTriangle(tx, ty, tx + TAIL_H, ty + TAIL_H, tx + TAIL_H, ty);
                } else {
                    g.setColor(0x1A1D24);
                    int tx = bx, ty = by + bubbleH - TAIL_H;
                    g.fillTriangle(tx, ty, tx - TAIL_H, ty + TAIL_H, tx - TAIL_H, ty);
                }
                // The next message starts 10 pixels below this bubble's bottom edge.
                y = by + bubbleH + 10;
            }
        }

        if (waiting) {
            long now = System.currentTimeMillis();
            // The frame advances only once more than 420 ms have passed since the last step, so
            // with the repaint at the end the dots go 0, 1, 2, 3 and back to 0 at roughly that
            // pace.
            if (now - lastFrameTime > 420) { dotFrame = (dotFrame + 1) % 4; lastFrameTime = now; }
            StringBuffer dots = new StringBuffer();
            for (int i = 0; i < dotFrame; i++) dots.append('\u2022');
            // Zero dots would give an empty string, so a single space is drawn instead.
            String d  = dots.length() == 0 ? " " : dots.toString();
            int    tw = 60;
            int    bh = bodyFont.getHeight() + 14 + 4;
            g.setColor(0x1A1D24);
            g.fillRoundRect(10, y, tw, bh, 16, 16);
            g.setColor(0x2A2E38);
            g.drawRoundRect(9, y - 1, tw + 2, bh + 2, 16, 16);
            g.setFont(boldFont);
            g.setColor(0x4ADE80);
            g.drawString(d, 40, y + 7, Graphics.TOP | Graphics.HCENTER);
            y += bh + 10;
        }

        // contentHeight runs from the top of the band to the last row plus a 10-pixel margin; the
        // scroll helpers use the value from the latest paint.
        contentHeight = y - HEADER_H + 10;   // update after full layout

        // Translate and clip must be undone before the header and input bar are drawn, so those
        // stay fixed in screen coordinates.
        g.translate(0, scrollY);             // restore translate
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH); // restore clip

        // Header bar (drawn over scroll region so it stays fixed)
        g.setColor(0x111318);
        g.fillRect(0, 0, W, HEADER_H);

        drawButton(g, 6,             7, 60, 26, 0x1C2030, 0x2A2E38, "Models", smallFont, 0x94A3B8);
        // The pill positions must match the hit boxes in pointerReleased: x 6 to 66 and W - 54 to
        // W - 6, with y 7 to 33.
        drawButton(g, W - 48 - 6,    7, 48, 26, 0x1C2030, 0x2A2E38, "Img",    smallFont, 0x94A3B8);

        g.setFont(boldFont);
        g.setColor(0xF0F2F7);
        g.drawString("Vapor", W / 2, (HEADER_H - boldFont.getHeight()) / 2,
                     Graphics.TOP | Graphics.HCENTER);

        // Input bar
        g.setColor(0x111318);
        g.fillRect(0, VIEW_H, W, INPUT_H);

        int   mbX  = W - 36 - 6;
        // With W = 240 the input box spans x 6 to 188 and the send button x 198 to 234.
        int   ibW  = W - 36 - 22;        // input box width
        boolean hasImg = (pendingImage != null);

        // Input box — draw + clip text so it cannot bleed over the send button
        int boxY = VIEW_H + (INPUT_H - 30) / 2;
        g.setColor(0x1C2030);
        g.fillRoundRect(6, boxY, ibW, 30, 20, 20);
        g.setColor(0x1E2128);
        g.drawRoundRect(6, boxY, ibW, 30, 20, 20);

        g.setFont(bodyFont);
        String ph;
        int    phColor;
        // The image hint shows when an image is attached and nothing is typed; otherwise the draft
        // is shown if present, else the plain hint.
        if (hasImg && draft.length() == 0) {
            ph = "[img] Ask about it\u2026";
            phColor = 0x3B82F6;
        } else if (draft.length() > 0) {
            ph = draft;
            phColor = 0xF0F2F7;
        } else {
            ph = "Message\u2026";
            phColor = 0x6B7280;
        }
        g.setColor(phColor);
        int textY = boxY + (30 - bodyFont.getHeight()) / 2;
        // The narrower clip keeps a long draft inside the box; the clip is then reset to the full
        // screen for the button and separators.
        g.setClip(14, boxY, ibW - 16, 30);
        g.drawString(ph, 16, textY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, W, H);

        // Send button — rounded rect + ↑ arrow
        int smy = VIEW_H + (INPUT_H - 30) / 2;
        int smw = 36, smh = 30;
        // The send button is greyed while a reply is pending.
        g.setColor(waiting ? 0x374151 : 0x2563EB);
        g.fillRoundRect(mbX, smy, smw, smh, 10, 10);
        // ↑  vertical arrow: shaft + arrowhead
        g.setColor(waiting ? 0x6B7280 : 0xF0F2F7);
        int scx = mbX + smw / 2, scy = smy + smh / 2;
        g.drawLine(scx,     scy - 6, scx,     scy + 5);   // shaft
        g.drawLine(scx + 1, scy - 6, scx + 1, scy + 5);   // 2 px wide
        g.drawLine(scx,     scy - 6, scx - 5, scy - 1);   // left arrowhead
        g.drawLine(scx + 1, scy - 6, scx - 4, scy - 1);
        g.drawLine(scx,     scy - 6, scx + 5, scy - 1);   // right arrowhead
        g.drawLine(scx + 1, scy - 6, scx + 6, scy - 1);

        // Separator lines
        g.setColor(0x1E2128);
        g.drawLine(0, HEADER_H - 1, W, HEADER_H - 1);
        g.drawLine(0, VIEW_H,       W, VIEW_H);

        // Asking for another paint from inside paint keeps the dot animation running until waiting
        // is cleared.
        if (waiting) repaint();
    }

    // Draw a header pill button
    private static void drawButton(Graphics g, int x, int y, int w, int h,
                                   int bgColor, int border, String label,
                                   Font f, int fg) {
        final int tabFill = 0x1C2030;
        final int tabFg   = 0x94A3B8;
        final int tabH    = 26;
        final int tabY    = 7;

        g.setColor(tabFill);
        // Using the height as the arc size rounds both ends fully into a pill.
        g.fillRoundRect(x, tabY, w, tabH, tabH, tabH);
        g.setColor(0x2A2E38);
        g.drawRoundRect(x, tabY, w, tabH, tabH, tabH);
        g.setFont(f);
        g.setColor(tabFg);
        g.drawString(label, x + w / 2, tabY + (tabH - f.getHeight()) / 2,
                     Graphics.TOP | Graphics.HCENTER);
    }

    // Pointer touch
    protected final void pointerPressed(int x, int y) {
        pointerY = y;
        dragging = false;
    }

    protected final void pointerDragged(int x, int y) {
        // dy is finger movement since the last accepted drag step; moving the finger up gives a
        // positive dy and scrolls toward later messages.
        int dy = pointerY - y;   // positive = scroll down
        // Moves of 4 pixels or less are ignored, so a slightly shaky tap still counts as a tap;
        // pointerY is updated only when a step is taken, so small moves add up.
        if (Math.abs(dy) > 4) {
            dragging  = true;
            scrollY  += dy;
            clampScroll();
            pointerY  = y;
            repaint();
        }
    }

    protected final void pointerReleased(int x, int y) {
        // A release that ends a drag does nothing else, so scrolling never presses a button.
        if (dragging) { dragging = false; return; }
        int H = getHeight(), W = getWidth();

        // Header tap
        if (y >= 7 && y <= 33) {
            if (x >= 6 && x <= 66)        { midlet.showSettings(); return; }
            int imgX = W - 48 - 6;
            if (x >= imgX && x <= imgX + 48) {
                Display.getDisplay(midlet).setCurrent(midlet.imageGenCanvas);
                return;
            }
        }

        // Chat area taps are no-ops (scrolling handled by drag)
        if (y >= 0 && y <= 40) return;  // header area

        // Input bar
        int VIEW_H = H - 46;
        if (y >= VIEW_H) {
            // Input box: x=6, width=W-58
            if (x >= 6 && x <= W - 36 - 22 + 6) { if (!waiting) openTextInput(); return; }
            // Send button: x=W-42
            if (x >= W - 36 - 6) { if (!waiting) openTextInput(); return; }
        }
    }

    // Keyboard
    protected final void keyPressed(int keyCode) {
        // Game actions are tested first in each branch, so a key that the device maps to FIRE or a
        // direction opens input or scrolls, even if it is not the matching number key.
        int action = getGameAction(keyCode);
        if (action == FIRE || keyCode == KEY_NUM5) { openTextInput(); return; }
        if (action == UP    || keyCode == KEY_NUM2) { scrollY -= 40;  clampScroll(); repaint(); return; }
        if (action == DOWN  || keyCode == KEY_NUM8) { scrollY += 40;  clampScroll(); repaint(); return; }
        // Left and right page by half the canvas height; each scroll move is then clamped to the
        // valid range.
        if (action == LEFT  || keyCode == KEY_NUM4) { scrollY -= getHeight()/2; clampScroll(); repaint(); return; }
        if (action == RIGHT || keyCode == KEY_NUM6) { scrollY += getHeight()/2; clampScroll(); repaint(); return; }
        if (keyCode == KEY_NUM1) { midlet.showSettings(); return; }
        if (keyCode == KEY_NUM3) { Display.getDisplay(midlet).setCurrent(midlet.imageGenCanvas); return; }
        if (keyCode == KEY_NUM7) { scrollToBottom(); repaint(); return; }
        if (keyCode == KEY_NUM9) { scrollY = 0; repaint(); return; }
        if (keyCode == KEY_NUM0) { openImagePicker(); return; }
        if (keyCode == KEY_STAR) {
            // The star key drops an attached image without sending it.
            pendingImage = null;
            repaint(); return;
        }
    }

    // Image picker
    void openImagePicker() {
        // The picker is given this canvas so it can hand the chosen file back through setImage.
        DrivePicker picker = new DrivePicker(midlet, this);
        Display.getDisplay(midlet).setCurrent(picker);
    }

    public final void setImage(String fileName, byte[] data) {
        // Storing the bytes switches the placeholder and the input title to their image variants
        // until the message is sent or the star key clears it.
        pendingImage     = data;
        repaint();
    }

    // Text input
    void openTextInput() {
        // Input cannot open while a reply is pending, whichever route called this.
        if (waiting) return;
        String hint = (pendingImage != null) ? "Ask about image" : "Type a message";
        // The box reopens with any text kept from a cancelled edit, up to 512 characters;
        // InputCommandListener handles its Send and Cancel commands.
        TextBox box = new TextBox(hint, draft, 512, TextField.ANY);
        box.addCommand(new Command("Send",   Command.OK,     1));
        box.addCommand(new Command("Cancel", Command.CANCEL, 2));
        box.setCommandListener(new InputCommandListener(this, box));
        Display.getDisplay(midlet).setCurrent(box);
    }

    // scroll helpers
    /** Jump scroll to bottom (show latest messages). */
    public final void scrollToBottom() {
        final int HEADER_H  = 40, INPUT_H = 46;
        int CONTENT_H = getHeight() - HEADER_H - INPUT_H;
        // Uses the height from the most recent paint; when the content fits inside the band, the
        // result is 0.
        scrollY = Math.max(0, contentHeight - CONTENT_H);
    }

    /** Clamp scroll to valid range. */
    private void clampScroll() {
        final int HEADER_H  = 40, INPUT_H = 46;
        int CONTENT_H = getHeight() - HEADER_H - INPUT_H;
        // Example: 500 pixels of content in a 234-pixel band allows scrollY from 0 to 266.
        int maxScroll = Math.max(0, contentHeight - CONTENT_H);
        if (scrollY < 0)         scrollY = 0;
        if (scrollY > maxScroll)  scrollY = maxScroll;
    }

    // Word-wrap helper
    private Vector wrapText(String text, int maxWidth, Font font) {
        Vector lines = new Vector();
        // Null or empty text still yields one empty line, so its bubble gets one line of height.
        if (text == null || text.length() == 0) { lines.addElement(""); return lines; }

        int nl = text.indexOf('\n');
        // Each newline forces a break: the text before it and the text after it are wrapped
        // separately, and their lines are joined in order.
        if (nl >= 0) {
            Vector first = wrapText(text.substring(0, nl), maxWidth, font);
            for (int i = 0; i < first.size(); i++) lines.addElement(first.elementAt(i));
            Vector rest = wrapText(text.substring(nl + 1), maxWidth, font);
            for (int i = 0; i < rest.size();  i++) lines.addElement(rest.elementAt(i));
            return lines;
        }

        int start = 0;
        while (start < text.length()) {
            int lastSpace = -1, end = 0;
            // The candidate line grows one character at a time until its width would exceed
            // maxWidth, noting the last space seen.
            while (start + end < text.length()) {
                char c = text.charAt(start + end);
                if (c == ' ') lastSpace = end;
                if (font.substringWidth(text, start, end + 1) > maxWidth) break;
                end++;
            }
            // If the scan reached the end of the text, the rest fits on this line.
            if (start + end >= text.length()) {
                lines.addElement(text.substring(start)); break;
            }
            // Breaks at the last space and skips it; a space at offset 0 is not used and falls
            // through to a hard break. Example: with room for four characters, "ab cd" scans to
            // "ab c", emits "ab" and continues with "cd".
            if (lastSpace > 0) {
                lines.addElement(text.substring(start, start + lastSpace));
                start += lastSpace + 1;
            } else {
                // A single character wider than maxWidth still takes a line of its own, which
                // guarantees that start advances and the loop ends.
                if (end == 0) end = 1;
                lines.addElement(text.substring(start, start + end));
                start += end;
            }
        }
        return lines;
    }

    // State helpers used by command listeners
    static String resetDraft(ChatCanvas canvas, String s) {
        return null;
    }

    /**
     * Sets the flag and returns the same value.
     */
    static boolean setWaiting(ChatCanvas canvas, boolean waiting) {
        canvas.waiting = waiting;
        return waiting;
    }

    // Network helpers
    static void sendWithImage(ChatCanvas canvas, byte[] data, String question) {
        // Running the request on a new thread keeps the network work off the UI event thread while
        // paint animates the dots.
        new Thread(new VisionRequest(canvas, data, question)).start();
    }

    static void sendText(ChatCanvas canvas, String url, String text) {
        new Thread(new ChatRequest(canvas, url)).start();
    }

/**
 * Escapes quotes, backslashes, newline, carriage return and tab so the text can sit inside a JSON
 * string literal; every other character is copied as is.
 */
static String escapeJson(ChatCanvas canvas, String s) {
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < s.length(); i++) {
		char c = s.charAt(i);
		if (c == '"') {
			sb.append("\\\"");
	} else if (c == '\\') {
			sb.append("\\\\");
	} else if (c == '\n') {
			sb.append("\\n");
	} else if (c == '\r') {
			sb.append("\\r");
	} else if (c == '\t') {
			sb.append("\\t");
	} else {
			sb.append(c);
	}
}
	return sb.toString();
}
}
