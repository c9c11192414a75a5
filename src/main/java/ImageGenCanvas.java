/*
 * Image-generation screen: the user types a prompt, it is posted as JSON to a server, and the
 * returned base64 image is shown scaled and can be written to the file system. A TextBox and
 * PromptListener feed startGeneration, which resets state and starts a GenerateTask thread;
 * saveImage starts a SaveTask thread the same way. After background work, fields are changed by
 * callSerially handlers on the UI thread through the static accessors at the end. paint picks one
 * of three centre views from generating and preview. While generating, paint keeps repainting
 * itself to animate the dots.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

//
//  Response: "<base64 image>\n<extra line>" or an error text
//
//  States:
//   idle        --tap/key-1-->  prompt TextBox
//   generating  -->             animated wait screen
//   preview     -->             show scaled image + Save button
//   error       -->             show error message in the status line
//

public final class ImageGenCanvas extends Canvas {

    /* ── layout ───────────────────────────────────────────── */
    private static final int HEADER_H = 40;
    /**
     * Height of the bottom prompt bar; paint, pointerReleased and scaleToFit all subtract it, so
     * changing it moves the bar, the status line and the preview size limit together.
     */
    private static final int PROMPT_H = 50;

    /* ── colours ──────────────────────────────────────────── */
    private static final int BG      = 0x0D0F14;
    private static final int BAR_BG  = 0x111318;
    private static final int DIVIDER = 0x1E2128;
    private static final int PANEL   = 0x1A1D24;
    private static final int BORDER  = 0x2A2E38;
    private static final int MUTED   = 0x6B7280;
    private static final int TEXT_C  = 0xF0F2F7;
    private static final int SEND_BG = 0x2563EB;
    private static final int GREEN   = 0x4ADE80;
    private static final int RED_C   = 0xF87171;

    /* ── server ───────────────────────────────────────────── */
    private static final String IMG_SERVER =
        "http://vapor-imggen.example";

    /* ── state ─────────────────────────────────────────────── */
    private AIChatMIDlet midlet;

    /* fonts */
    private Font plainFont, boldFont, smallFont;

    /* image state */
    private Image   preview     = null;   /* decoded & scaled for display  */
    /**
     * Undecoded server bytes, written unchanged by saveToFile; set before the preview is built and
     * cleared when a new generation starts.
     */
    private byte[]  imageBytes  = null;   /* raw bytes for saving          */
    /**
     * Text starting with ERROR is drawn in the error colour, and text too wide for the screen is
     * cut with an ellipsis.
     */
    private String  statusText  = "Be mindful - resources are precious";
    /**
     * While true, paint keeps requesting repaints and the prompt box cannot be opened by key or
     * tap.
     */
    private boolean generating  = false;
    /**
     * Cycles 0 to 3 and gives the number of dots after Generating.
     */
    private int     animFrame   = 0;
    /**
     * The frame advances only when more than 400 ms have passed since this time.
     */
    private long    lastFrameTime = 0;

    /* save state: "saved" | "saving" | "error" | null */
    private String  saveState   = null;

    /* ── constructor ───────────────────────────────────────── */
    public ImageGenCanvas(final AIChatMIDlet midlet) {
        this.midlet = midlet;
        boldFont  = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,  Font.SIZE_SMALL);
        plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        // CommandHandler matches commands by label, so these labels must stay in step with it.
        addCommand(new Command("Create", Command.SCREEN, 1));
        addCommand(new Command("Save",   Command.SCREEN, 2));
        addCommand(new Command("Back",   Command.BACK,   3));

        setCommandListener(new CommandHandler(this));
    }

    private void showChat() {
        Display.getDisplay(midlet).setCurrent(midlet.chatCanvas);
    }

    /* ── paint ──────────────────────────────────────────────── */
    protected void paint(Graphics g) {
        // The layout is computed from the current size on every call, so nothing is cached between
        // paints.
        int W = getWidth(), H = getHeight();

        /* background */
        g.setColor(BG);              g.fillRect(0, 0, W, H);
        g.setColor(BAR_BG);          g.fillRect(0, 0, W, HEADER_H);
        g.setColor(DIVIDER);         g.drawLine(0, HEADER_H-1, W, HEADER_H-1);

        drawButton(g, 6, 7, 50, 26, PANEL, BORDER, "< Back", smallFont, MUTED);
        g.setFont(boldFont); g.setColor(TEXT_C);
        g.drawString("Image Gen", W/2, (HEADER_H - boldFont.getHeight())/2, Graphics.TOP | Graphics.HCENTER);

        int ctrTop = HEADER_H + 10;
        // The centre panel leaves 10 px margins; on a 240x320 screen ctrTop = 50, ctrH = 320 - 40
        // - 50 - 20 = 210, ctrCY = 155 and ctrW = 220.
        int ctrH   = H - HEADER_H - PROMPT_H - 20;
        int ctrCY  = ctrTop + ctrH/2;
        int ctrW   = W - 20;

        if (generating) {
            long now = System.currentTimeMillis();
            // The frame steps once per 400 ms however often paint runs, and repaint() keeps
            // another paint queued, so the animation continues until generating is cleared.
            if (now - lastFrameTime > 400) { animFrame = (animFrame+1)%4; lastFrameTime = now; }
            repaint();
            StringBuffer dots = new StringBuffer("Generating");
            for (int i=0;i<animFrame;i++) dots.append('.');
            g.setColor(PANEL); g.fillRoundRect(10, ctrTop, ctrW, ctrH, 16, 16);
            g.setColor(BORDER); g.drawRoundRect(10, ctrTop, ctrW, ctrH, 16, 16);
            g.setFont(boldFont); g.setColor(GREEN);
            g.drawString(dots.toString(), W/2, ctrCY - boldFont.getHeight() - 4, Graphics.TOP|Graphics.HCENTER);
            g.setFont(smallFont); g.setColor(MUTED);
            g.drawString("Spamming may disable this feature!", W/2, ctrCY + 4, Graphics.TOP|Graphics.HCENTER);

        } else if (preview != null) {
            int iw = preview.getWidth(), ih = preview.getHeight();
            // Centres the preview in the panel; scaleToFit keeps it no wider than ctrW, so ix is
            // at least 10.
            int ix = 10 + (ctrW - iw)/2, iy = ctrTop + (ctrH - ih)/2;
            g.setColor(PANEL); g.fillRoundRect(10, ctrTop, ctrW, ctrH, 16, 16);
            g.drawImage(preview, ix, iy, Graphics.TOP|Graphics.LEFT);

            /* Save button */
            int sbW = 72, sbH = 22;
            // The Save button sits 6 px inside the panel's bottom-right corner; in the 240x320
            // example it is at x = 10 + 220 - 72 - 6 = 152 and y = 50 + 210 - 22 - 6 = 232.
            int sbX = 10 + ctrW - sbW - 6;
            int sbY = ctrTop + ctrH - sbH - 6;
            // Both null and "error" fall through to the active Save style, so a failed save is
            // shown as retryable.
            if ("saving".equals(saveState))
                drawButton(g, sbX, sbY, sbW, sbH, 0x1A3A6B, 0x1A3A6B, "Saving...",
                           smallFont, MUTED);
            else if ("saved".equals(saveState))
                drawButton(g, sbX, sbY, sbW, sbH, PANEL, GREEN, "Saved!",
                           smallFont, GREEN);
            else
                drawButton(g, sbX, sbY, sbW, sbH, SEND_BG, SEND_BG, "Save",
                           smallFont, TEXT_C);

        } else {
            /* idle placeholder */
            g.setColor(PANEL); g.fillRoundRect(10, ctrTop, ctrW, ctrH, 16, 16);
            g.setColor(BORDER); g.drawRoundRect(10, ctrTop, ctrW, ctrH, 16, 16);
            int pcx = W/2, pcy = ctrCY;
            // Draws a simple picture icon from a frame, a filled circle and a zigzag line, all
            // offset from the panel centre.
            g.setColor(0x374151);
            g.drawRoundRect(pcx-22, pcy-18, 44, 34, 6, 6);
            g.fillArc(pcx-6, pcy-14, 10, 10, 0, 360);
            g.drawLine(pcx-22, pcy-2,  pcx-8,  pcy-10);
            g.drawLine(pcx-8,  pcy-10, pcx+4,  pcy);
            g.drawLine(pcx+4,  pcy,    pcx+14, pcy-8);
            g.drawLine(pcx+14, pcy-8,  pcx+22, pcy);
            g.setFont(plainFont); g.setColor(MUTED);
            g.drawString("Your image appears here",
                         W/2, pcy+22, Graphics.TOP|Graphics.HCENTER);
        }

        /* status line */
        int sy = H - PROMPT_H - smallFont.getHeight() - 6;
        g.setFont(smallFont);
        g.setColor(statusText.startsWith("ERROR") ? RED_C : MUTED);
        String dispSt = statusText;
        // Removes one character at a time until the text plus an ellipsis fits in W-20; the
        // ellipsis is added only when something was removed.
        while (dispSt.length()>0 && smallFont.stringWidth(dispSt+"...") > W-20)
            dispSt = dispSt.substring(0, dispSt.length()-1);
        if (dispSt.length() < statusText.length()) dispSt += "...";
        g.drawString(dispSt, W/2, sy, Graphics.TOP|Graphics.HCENTER);

        /* ── prompt bar ──────────────────────────────────── */
        int py = H - PROMPT_H;
        g.setColor(BAR_BG);  g.fillRect(0, py, W, PROMPT_H);
        g.setColor(DIVIDER); g.drawLine(0, py, W, py);

        int fy = py + 9;
        // The field runs from x 10 to W-88, ending 10 px before the 68 px Create button at W-78.
        int fw = W - 68 - 30;
        g.setColor(PANEL); g.fillRoundRect(10, fy, fw, 32, 20, 20);
        g.setColor(BORDER); g.drawRoundRect(10, fy, fw, 32, 20, 20);
        g.setFont(plainFont); g.setColor(MUTED);
        // The clip keeps the placeholder inside the rounded field; it is reset to the full screen
        // right after so later drawing is not cut.
        g.setClip(18, fy, fw-16, 32);
        g.drawString("Describe image...", 20,
                     fy + (32 - plainFont.getHeight())/2, Graphics.TOP|Graphics.LEFT);
        g.setClip(0, 0, W, H);

        /* Create button */
        int cbw = 68, bx = W - cbw - 10;
        // The Create button is drawn greyed while generating, matching the prompt being refused
        // then.
        g.setColor(generating ? 0x1A3A6B : SEND_BG);
        g.fillRoundRect(bx, fy, cbw, 32, 20, 20);
        g.setFont(boldFont);
        g.setColor(generating ? MUTED : TEXT_C);
        g.drawString("Create", bx + cbw/2, fy + (32 - boldFont.getHeight())/2,
                     Graphics.TOP|Graphics.HCENTER);
    }

    /* ── pointer ────────────────────────────────────────────── */
    protected void pointerPressed(int x, int y)  {}
    protected void pointerDragged(int x, int y)  {}
    /**
     * Hit-tests run only on release; press and drag do nothing, so a tap acts once when the finger
     * lifts.
     */
    protected void pointerReleased(int x, int y) {
        int W = getWidth(), H = getHeight();
        // Area of the 50x26 back button drawn at (6,7).
        if (x>=6&&x<=56&&y>=7&&y<=33) { showChat(); return; }
        /* save button */
        if (preview != null && !"saving".equals(saveState) && !"saved".equals(saveState)) {
            int sbW=72, sbH=22;
            int sbX=W-20+10-sbW-6, sbY=(H-HEADER_H-PROMPT_H-20)+50-sbH-6;
            if (x>=sbX&&x<=sbX+sbW&&y>=sbY&&y<=sbY+sbH) { saveImage(); return; }
        }
        int py = H - PROMPT_H;
        int fy = py + 9;
        // Only y is checked, so any tap in the prompt bar's field row opens the prompt, including
        // on the Create button, unless a generation is running.
        if (y>=fy && y<=fy+32 && !generating) showPromptBox();
    }

    /* ── keys ───────────────────────────────────────────────── */
    protected void keyPressed(int keyCode) {
        // Key map: FIRE, 5 and 1 open the prompt; 0 and 3 return to chat; 7 saves; directional
        // keys are consumed without effect.
        int action = getGameAction(keyCode);
        if (action == Canvas.FIRE || keyCode == KEY_NUM5) { if (!generating) showPromptBox(); return; }
        if (keyCode == KEY_NUM0) { showChat(); return; }
        // Only a running save blocks key 7, so after "saved" the key starts another save with a
        // new file name.
        if (keyCode == KEY_NUM7) { if (preview != null && !"saving".equals(saveState)) saveImage(); return; }
        if (keyCode == KEY_NUM1) { if (!generating) showPromptBox(); return; }
        if (keyCode == KEY_NUM3) { showChat(); return; }
        if (action==Canvas.UP||action==Canvas.LEFT||action==Canvas.DOWN||action==Canvas.RIGHT) return;
    }

    /* ── prompt TextBox ─────────────────────────────────────── */
    private void showPromptBox() {
        // A fresh TextBox limited to 500 characters is built each time, so earlier prompt text is
        // not kept.
        final TextBox tb = new TextBox("Describe your image", "", 500, TextField.ANY);
        tb.addCommand(new Command("Generate", Command.OK,     1));
        tb.addCommand(new Command("Cancel",   Command.CANCEL, 2));
        tb.setCommandListener(new PromptListener(this, tb));
        Display.getDisplay(midlet).setCurrent(tb);
    }

    /* ── HTTP POST → response text, or "ERROR: ..." ─────────── */
    private String requestImage(String prompt) {
        HttpConnection conn = null;
        OutputStream   os   = null;
        InputStream    is   = null;
        try {
            // The prompt is escaped and placed as a JSON string, so a prompt a"b is sent as
            // {"prompt":"a\"b"}.
            String json = "{\"prompt\":\"" + escapeJson(prompt) + "\"}";
            // Content-Length is the UTF-8 byte count, not the character count, so it matches the
            // body for non-ASCII prompts.
            byte[] body = json.getBytes("UTF-8");

            conn = (HttpConnection) Connector.open(IMG_SERVER);
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("Content-Type",   "application/json");
            conn.setRequestProperty("Accept",         "application/json");
            conn.setRequestProperty("Content-Length", String.valueOf(body.length));
            conn.setRequestProperty("Connection",     "close");
            conn.setRequestProperty("User-Agent",     "Mozilla/5.0");

            os = conn.openOutputStream();
            os.write(body); os.flush();

            // The body is read whatever the status, so a server's error text ends up in the
            // returned message.
            int code = conn.getResponseCode();

            is = conn.openInputStream();
            InputStreamReader ir = new InputStreamReader(is, "UTF-8");
            StringBuffer sb = new StringBuffer();
            int ch;
            while ((ch = ir.read()) != -1) sb.append((char) ch);
            String resp = sb.toString().trim();
            // Every failure path returns text starting with "ERROR:", which GenerateResultHandler
            // and paint use to tell errors from image data.
            if (code != 200) return "ERROR: HTTP " + code + ": " + resp;
            return resp;
        } catch (Exception e) {
            return "ERROR: " + e.toString();
        } finally {
            try { if (is   != null) is.close();   } catch (Exception ignored) {}
            try { if (os   != null) os.close();   } catch (Exception ignored) {}
            try { if (conn != null) conn.close(); } catch (Exception ignored) {}
        }
    }

    /* ── save ───────────────────────────────────────────────── */
    private void saveImage() {
        // Both the preview and the raw bytes are needed; saving is set before the thread starts,
        // so the tap path refuses a second save meanwhile.
        if (preview == null || imageBytes == null) return;
        saveState = "saving";
        statusText = "Saving to Photos...";
        repaint();
        new Thread(new SaveTask(this)).start();
    }

    /* writes imageBytes to the phone Photos folder via FileConnection;
       returns null on success, else an error message */
    private String saveToFile() {
        OutputStream   os = null;
        FileConnection fc = null;
        try {
            // Candidates are tried in order, and the first that exists or can be created is used.
            String[] candidates = {
                "file:///E:/Images/vapor_img/",
                "file:///C:/Data/Images/vapor_img/"
            };

            String dirPath  = candidates[0];
            // A millisecond timestamp names the file, so successive saves get distinct names.
            String fileName = "vapor_" + System.currentTimeMillis() + ".png";

            /* First pass: use the first candidate directory that exists or can be created */
            for (int i = 0; i < candidates.length; i++) {
                FileConnection dirFc = null;
                try {
                    dirFc = (FileConnection) Connector.open(candidates[i], Connector.READ_WRITE);
                    if (!dirFc.exists()) dirFc.mkdir();
                    dirFc.close();
                    dirPath = candidates[i];
                    break; /* directory exists / created — use this one */
                } catch (Exception e) {
                    // A failure on an earlier candidate only moves on to the next one; only the
                    // last candidate's failure ends the save with a message.
                    if (i == candidates.length - 1)
                        return "Cannot access file system: " + e.getMessage();
                } finally {
                    try { if (dirFc != null) dirFc.close(); } catch (Exception ignored) {}
                }
            }

            /* Second pass: create the actual file */
            fc = (FileConnection) Connector.open(
                     dirPath + fileName, Connector.READ_WRITE);
            if (!fc.exists()) fc.create();
            os = fc.openOutputStream();
            os.write(imageBytes);
            os.flush();
            return null; /* null = success */

        } catch (Exception e) {
            // Some exceptions have a null message; toString is then used so the result is never
            // null, because SaveResultHandler treats null as success.
            return e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            try { if (os != null) os.close(); } catch (Exception ignored) {}
            try { if (fc != null) fc.close(); } catch (Exception ignored) {}
        }
    }

    /* ── helpers ────────────────────────────────────────────── */
    private static void drawButton(Graphics g, int x, int y, int w, int h,
                                   int fill, int border, String label,
                                   Font font, int textColor) {
        // Corner arcs equal the height, giving pill-shaped ends, and the label is centred both
        // ways.
        g.setColor(fill);   g.fillRoundRect(x, y, w, h, h, h);
        g.setColor(border); g.drawRoundRect(x, y, w, h, h, h);
        g.setFont(font);    g.setColor(textColor);
        g.drawString(label, x + w/2, y + (h - font.getHeight())/2,
                     Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Escapes only the quote, backslash, newline and carriage return; every other character is
     * copied unchanged.
     */
    private static String escapeJson(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if      (c == '"')  sb.append("\\\"");
            else if (c == '\\') sb.append("\\\\");
            else if (c == '\n') sb.append("\\n");
            else if (c == '\r') sb.append("\\r");
            else                sb.append(c);
        }
        return sb.toString();
    }

    /* ── accessors for the listeners and tasks ─────────────── */
    static void openPromptBox(ImageGenCanvas c) { c.showPromptBox(); }

    static void triggerSave(ImageGenCanvas c) { c.saveImage(); }

    static void triggerChat(ImageGenCanvas c) { c.showChat(); }

    static AIChatMIDlet getMidlet(ImageGenCanvas c) { return c.midlet; }

    /**
     * Clears the previous image and save state before the worker starts, so paint shows the wait
     * screen and the old image can no longer be saved.
     */
    static void startGeneration(ImageGenCanvas c, String prompt) {
        c.generating    = true;
        c.preview       = null;
        c.saveState     = null;
        c.imageBytes    = null;
        c.statusText    = "Sending to dreamshaper-lcm...";
        c.animFrame     = 0;
        // Starting the timer now means the first dot appears only after 400 ms.
        c.lastFrameTime = System.currentTimeMillis();
        c.repaint();
        // One new thread per request; the busy flag set above keeps the prompt from being reopened
        // until the result handler clears it.
        new Thread(new GenerateTask(c, prompt)).start();
    }

    static String fetchImage(ImageGenCanvas c, String prompt) { return c.requestImage(prompt); }

    /* always clears the flag */
    static boolean clearGenerating(ImageGenCanvas c, boolean value) {
        c.generating = false;
        return false;
    }

    static String setStatus(ImageGenCanvas c, String status) {
        c.statusText = status;
        return status;
    }

    static byte[] setImageBytes(ImageGenCanvas c, byte[] bytes) {
        c.imageBytes = bytes;
        return bytes;
    }

    static Image setPreview(ImageGenCanvas c, Image img) {
        c.preview = img;
        return img;
    }

    /* nearest-neighbour downscale so the image fits the preview area */
    static Image scaleToFit(ImageGenCanvas c, Image src) {
        int sw = src.getWidth(), sh = src.getHeight();
        int W = c.getWidth(), H = c.getHeight();
        int maxW = W - 20;
        // maxH is the centre panel height less the status line height and its 6 px gap.
        int maxH = H - HEADER_H - PROMPT_H - 20 - c.smallFont.getHeight() - 6;
        // Images that already fit are returned as they are, so nothing is ever enlarged.
        if (sw <= maxW && sh <= maxH) return src;
        int dw, dh;
        // Cross-multiplying compares aspect ratios without floats; for 512x512 into 220x180,
        // 512*180 < 512*220, so dh = 180 and dw = 512*180/512 = 180.
        if (sw * maxH > sh * maxW) { dw = maxW; dh = sh * maxW / sw; }
        else                       { dh = maxH; dw = sw * maxH / sh; }
        // Guards against a zero size from integer division with a very thin image.
        if (dw <= 0) dw = 1;
        if (dh <= 0) dh = 1;
        // Holds the whole source as ints; a 512x512 source needs 262144 ints, about 1 MB.
        int[] srcPx = new int[sw * sh];
        src.getRGB(srcPx, 0, sw, 0, 0, sw, sh);
        int[] dstPx = new int[dw * dh];
        for (int y = 0; y < dh; y++) {
            // Each destination pixel takes the source pixel at the proportional position; with dh
            // = 180 and sh = 512, row 90 reads source row 90*512/180 = 256.
            int srcY = y * sh / dh;
            for (int x = 0; x < dw; x++)
                dstPx[y * dw + x] = srcPx[srcY * sw + x * sw / dw];
        }
        // With processAlpha false, the scaled image is fully opaque.
        return Image.createRGBImage(dstPx, dw, dh, false);
    }

    /* the text is not kept */
    static String setDescription(ImageGenCanvas c, String description) {
        return description;
    }

    static String setSaveState(ImageGenCanvas c, String state) {
        c.saveState = state;
        return state;
    }

    /**
     * Called from the SaveTask thread, so the file write happens off the UI thread.
     */
    static String runSaveToFile(ImageGenCanvas c) { return c.saveToFile(); }
}
