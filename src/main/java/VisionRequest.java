/*
 * Sends image bytes and a question to a fixed vision endpoint on the thread that runs it, and
 * appends the answer or an error to canvas.messages as an "AI" entry. As in ChatRequest, the
 * finally block always clears the canvas's waiting state, scrolls and repaints.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class VisionRequest implements Runnable {
    private final ChatCanvas canvas;
    private final byte[] image;
    private final String question;

    VisionRequest(ChatCanvas c, byte[] img, String q) {
        this.canvas = c;
        this.image = img;
        this.question = q;
    }

    public final void run() {
        HttpConnection conn = null;
        OutputStream os = null;
        InputStream is = null;
        try {
            conn = (HttpConnection) Connector.open("http://vision-service.example");
            conn.setRequestMethod(HttpConnection.POST);
            // The raw bytes are the whole body and the question travels in the X-Question header,
            // so Content-Length is just the image length.
            conn.setRequestProperty("Content-Type", "image/png");
            conn.setRequestProperty("Content-Length", String.valueOf(image.length));
            conn.setRequestProperty("X-Question", question);
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");

            os = conn.openOutputStream();
            os.write(image);
            os.flush();

            int code = conn.getResponseCode();
            is = conn.openInputStream();
            InputStreamReader reader = new InputStreamReader(is, "UTF-8");
            StringBuffer buf = new StringBuffer();
            int ch;
            while ((ch = reader.read()) != -1) buf.append((char) ch);
            String res = buf.toString().trim();

            // An empty 200 body still adds "(no description)". Any other code keeps the trimmed
            // body after the status code.
            if (code == 200) {
                canvas.messages.addElement(new String[]{"AI", res.length() > 0 ? res : "(no description)"});
            } else {
                canvas.messages.addElement(new String[]{"AI", "Vision HTTP " + code + ": " + res});
            }
        } catch (Exception e) {
            canvas.messages.addElement(new String[]{"AI", "Vision error: " + e.toString()});
        } finally {
            // Separate try blocks keep one failing close from skipping the others or the canvas
            // updates.
            try { if (is != null) is.close(); } catch (Exception e) {}
            try { if (os != null) os.close(); } catch (Exception e) {}
            try { if (conn != null) conn.close(); } catch (Exception e) {}
            ChatCanvas.setWaiting(canvas, false);
            canvas.scrollToBottom();
            canvas.repaint();
        }
    }
}
