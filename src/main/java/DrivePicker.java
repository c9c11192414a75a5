/*
 * Full-screen browser that lets the user walk from file system roots through folders to an image
 * file. Listing and loading run on worker threads: loadDrives, loadFolder and openSelected set
 * loading and start the worker. DriveListUpdater and FolderLoadedUpdater bring the results back
 * through the static setters on the display thread. A null currentPath means the drive list is
 * showing; otherwise it holds the open folder's path. Touch, keys and commands all go through
 * openSelected and goBack, while paint and ensureVisible adjust scrollTop so the selected row
 * stays on screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class DrivePicker extends Canvas {
    private AIChatMIDlet midlet;
    private ChatCanvas chat;
    /**
     * Null at the drive list. It is set only when a folder listing succeeds, so after a failed
     * load it still names the previous folder.
     */
    private String currentPath;
    private Vector entries;
    /**
     * Index into entries of the highlighted row. scrollTop is the first row drawn, moved by paint
     * and ensureVisible to keep this row visible.
     */
    private int selected;
    private int scrollTop;
    /**
     * Drawn in the middle of the list only when the list is empty and not loading.
     */
    private String status;
    /**
     * While this is true, opening entries, tapping rows and going back from a folder are ignored.
     */
    private boolean loading;
    /**
     * dragStartY is where the current drag is measured from. dragging marks a move past the tap
     * threshold, so pointerReleased does not treat it as a tap.
     */
    private int dragStartY;
    private boolean dragging;
    private Font titleFont, bodyFont, smallFont;

    public DrivePicker(AIChatMIDlet m, ChatCanvas c) {
        this.currentPath = null;
        this.entries = new Vector();
        this.selected = 0;
        this.scrollTop = 0;
        this.status = "Choose a drive";
        this.loading = false;
        this.dragStartY = 0;
        this.dragging = false;
        this.midlet = m;
        this.chat = c;
        this.titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        this.bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // PickerCommandListener handles every command other than OK as Back, so Cancel does the
        // same as Back.
        addCommand(new Command("Open", Command.OK, 1));
        addCommand(new Command("Back", Command.BACK, 2));
        addCommand(new Command("Cancel", Command.CANCEL, 3));
        setCommandListener(new PickerCommandListener(this));
        loadDrives();
    }

    private void loadDrives() {
        loading = true; status = "Reading drives...";
        // Clearing entries and currentPath before the worker starts makes paint show the loading
        // text, and makes goBack leave for the chat once the drive list is showing.
        entries.removeAllElements(); selected = 0; scrollTop = 0; currentPath = null;
        repaint();
        new Thread(new DriveLister(this)).start();
    }

    private void loadFolder(String path) {
        loading = true; status = "Loading...";
        // currentPath is left unchanged here; FolderLoadedUpdater sets it only after the listing
        // succeeds.
        entries.removeAllElements(); selected = 0; scrollTop = 0;
        repaint();
        new Thread(new FolderLoader(this, path)).start();
    }

    private void goBack() {
        // At the drive list, Back returns to the chat screen, even while a listing is loading.
        if (currentPath == null) { Display.getDisplay(midlet).setCurrent(chat); return; }
        if (loading) return;
        String p = currentPath;
        // Example: "E:/Images/" becomes "E:/Images", the last slash is at 2, and "E:/" is loaded.
        // From "E:/", the stripped "E:" has no slash, so idx is -1 and the drive list reloads.
        if (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        int idx = p.lastIndexOf('/');
        if (idx <= 0) loadDrives();
        else loadFolder(p.substring(0, idx + 1));
    }

    private void openSelected() {
        if (entries.isEmpty() || loading) return;
        FileEntry e = (FileEntry) entries.elementAt(selected);
        // Entries that are neither folders nor images do nothing when opened.
        if (e.isDirectory) {
            // The trailing slash keeps currentPath in the form goBack expects. At the drive list
            // currentPath is null, so only the entry name is used: drive names end in "/" already.
            loadFolder(currentPath != null ? currentPath + e.fileName + "/" : e.fileName);
        } else if (e.isImage) {
            // Unlike a folder load, entries are not cleared here.
            String full = currentPath + e.fileName;
            loading = true; status = "Loading image...";
            repaint();
            new Thread(new FileLoader(this, full)).start();
        }
    }

    protected final void paint(Graphics g) {
        int width = getWidth(), height = getHeight();
        g.setColor(0x0D0F14);
        g.fillRect(0, 0, width, height);
        g.setColor(0x111318);
        g.fillRect(0, 0, width, 40);
        g.setFont(smallFont);
        g.setColor(0x1A1D24);
        g.fillRoundRect(6, 7, 50, 26, 26, 26);
        g.setColor(0x2A2E38);
        g.drawRoundRect(6, 7, 50, 26, 26, 26);
        g.setColor(0x6B7280);
        g.drawString("< Back", 31, 7 + (26 - smallFont.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
        g.setFont(titleFont);
        g.setColor(0xF0F2F7);
        g.drawString("Pick Image", width / 2, (40 - titleFont.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);

        // Layout is a 40 px header, a 30 px footer and 34 px rows between them. At a height of 320
        // the list is 250 px and holds 7 whole rows.
        int listTop = 40, listBot = height - 30;
        int listH = listBot - listTop;
        int itemH = 34;
        int visibleItems = listH / itemH;
        // Same clamping as ensureVisible, so a selection changed elsewhere is scrolled into view
        // before drawing.
        if (selected < scrollTop) scrollTop = selected;
        if (selected >= scrollTop + visibleItems) scrollTop = selected - visibleItems + 1;
        if (scrollTop < 0) scrollTop = 0;

        g.setClip(0, listTop, width, listH);
        if (loading) {
            g.setFont(bodyFont); g.setColor(0x6B7280);
            g.drawString("Loading...", width / 2, listTop + listH / 2 - bodyFont.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
        } else if (entries.isEmpty()) {
            g.setFont(bodyFont); g.setColor(0x374151);
            g.drawString(status, width / 2, listTop + listH / 2 - bodyFont.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
        } else {
            // One row past the visible count is drawn so a partly shown last row appears, cut off
            // by the clip.
            int endIdx = Math.min(scrollTop + visibleItems + 1, entries.size());
            for (int i = scrollTop; i < endIdx; i++) {
                FileEntry e = (FileEntry) entries.elementAt(i);
                int ryTop = listTop + (i - scrollTop) * itemH;

                if (i == selected) {
                    g.setColor(0x1A2744); g.fillRect(0, ryTop, width, itemH);
                    g.setColor(0x2563EB); g.fillRect(0, ryTop, 2, itemH);
                } else {
                    g.setColor(i % 2 == 0 ? 0x111318 : 0x0D0F14);
                    g.fillRect(0, ryTop, width, itemH);
                }

                int cyCenter = ryTop + itemH / 2;
                if (e.isDirectory) {
                    int c = i == selected ? 0xFBBF24 : 0x6B7280;
                    g.setColor(c);
                    g.fillRoundRect(15, cyCenter - 3, 16, 9, 2, 2);
                    g.fillRect(15, cyCenter - 6, 7, 4);
                    g.setColor(0x0D0F14);
                    g.fillRoundRect(17, cyCenter - 1, 12, 5, 1, 1);
                    g.setColor(c); g.drawRoundRect(15, cyCenter - 3, 16, 9, 2, 2);
                    g.drawRect(15, cyCenter - 6, 7, 4);
                } else if (e.isImage) {
                    int c = i == selected ? 0x4ADE80 : 0x3B82F6;
                    g.setColor(c);
                    g.drawRoundRect(15, cyCenter - 6, 16, 12, 2, 2);
                    g.drawArc(21, cyCenter - 4, 4, 4, 0, 360);
                    g.drawLine(16, cyCenter + 3, 21, cyCenter - 1);
                    g.drawLine(21, cyCenter - 1, 25, cyCenter + 2);
                    g.drawLine(25, cyCenter + 2, 30, cyCenter - 1);
                } else {
                    g.setColor(0x374151);
                    g.drawRect(17, cyCenter - 7, 11, 14);
                    g.drawLine(25, cyCenter - 7, 28, cyCenter - 4);
                    g.drawLine(19, cyCenter - 2, 26, cyCenter - 2);
                    g.drawLine(19, cyCenter + 1, 26, cyCenter + 1);
                    g.drawLine(19, cyCenter + 4, 24, cyCenter + 4);
                }

                // The text clip stops short of the right edge, leaving room for the folder arrow
                // and scrollbar. The clip is reset after each row.
                g.setClip(42, ryTop, width - 50, itemH);
                g.setFont(e.isImage ? titleFont : bodyFont);
                g.setColor(e.isDirectory ? 0xF0F2F7 : (e.isImage ? (i==selected?0x4ADE80:0x3B82F6) : 0x374151));
                int textY = ryTop + (itemH - bodyFont.getHeight()) / 2;
                g.drawString(e.fileName, 42, textY, Graphics.LEFT | Graphics.TOP);

                if (e.isDirectory) {
                    g.setClip(0, listTop, width, listH);
                    g.setColor(i == selected ? 0x6B7280 : 0x374151);
                    int ax = width - 12, ay = ryTop + itemH / 2;
                    g.drawLine(ax, ay - 4, ax + 4, ay);
                    g.drawLine(ax + 4, ay, ax, ay + 4);
                }

                g.setClip(0, listTop, width, listH);
                g.setColor(0x1E2128);
                g.drawLine(0, ryTop + itemH - 1, width, ryTop + itemH - 1);
            }

            if (entries.size() > visibleItems) {
                int sbW = 3; int sbX = width - sbW;
                // Thumb size and position are proportional to entries. With 20 entries, 7 visible
                // and listH 250, the thumb is 87 px tall, and at scrollTop 5 it starts 62 px below
                // listTop. It is never drawn shorter than 10 px.
                int sbH = listH * visibleItems / entries.size();
                int sbY = listTop + listH * scrollTop / entries.size();
                g.setColor(0x1A1D24); g.fillRect(sbX, listTop, sbW, listH);
                g.setColor(0x3B82F6); g.fillRect(sbX, sbY, sbW, Math.max(sbH, 10));
            }
        }

        g.setClip(0, 0, width, height);
        int footY = height - 30;
        g.setColor(0x111318); g.fillRect(0, footY, width, 30);
        String path = currentPath != null ? currentPath : "Drives";
        g.setFont(smallFont); int pw = width - 48;
        while (path.length() > 4 && smallFont.stringWidth(path) > pw) path = path.substring(1);
        if (path.length() < (currentPath != null ? currentPath : "Drives").length())
            path = "..." + path;
        g.setColor(0x6B7280);
        g.drawString(path, 6, footY + (30 - smallFont.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
        if (!loading && !entries.isEmpty()) {
            String cnt = (selected + 1) + "/" + entries.size();
            g.setColor(0x374151);
            g.drawString(cnt, width - 6, footY + (30 - smallFont.getHeight()) / 2, Graphics.RIGHT | Graphics.TOP);
        }
        g.setColor(0x1E2128);
        g.drawLine(0, 39, width, 39);
        g.drawLine(0, height - 30, width, height - 30);
    }

    protected final void pointerPressed(int x, int y) { dragStartY = y; dragging = false; }
    protected final void pointerDragged(int x, int y) {
        int dy = dragStartY - y;
        // Moves of 6 px or less still count as a tap. Scrolling advances in whole rows and is
        // clamped so the last page stays full; the part of a row not yet scrolled carries over to
        // the next move, and the selection moves with the list so that paint keeps it on screen.
        if (Math.abs(dy) > 6) {
            dragging = true;
            int lH = getHeight() - 40 - 30, iH = 34;
            int vis = lH / iH, mx = Math.max(0, entries.size() - vis);
            scrollTop += dy / iH;
            if (scrollTop < 0) scrollTop = 0;
            if (scrollTop > mx) scrollTop = mx;
            if (selected < scrollTop) selected = scrollTop;
            if (selected >= scrollTop + vis) selected = scrollTop + vis - 1;
            // Example: a drag of 80 px scrolls 80 / 34 = 2 rows and moves dragStartY by 68, so the
            // remaining 12 px count toward the next row.
            dragStartY -= dy / iH * iH; repaint();
        }
    }
    protected final void pointerReleased(int x, int y) {
        if (dragging) { dragging = false; return; }
        int h = getHeight();
        // The hit box matches the drawn Back button at x 6 to 56 and y 7 to 33, and it works even
        // while loading.
        if (y >= 7 && y <= 33 && x >= 6 && x <= 56) { goBack(); return; }
        if (y >= 40 && y < h - 30 && !loading) {
            // With y at 120, the row is (120 - 40) / 34 = 2 below scrollTop. Taps past the last
            // entry are ignored.
            int i = scrollTop + (y - 40) / 34;
            if (i >= 0 && i < entries.size()) {
                // A tap on the highlighted row opens it; a tap on any other row only selects it.
                if (i == selected) openSelected();
                else { selected = i; repaint(); }
            }
        }
    }
    protected final void keyPressed(int code) {
        // vis is the number of whole rows that fit, which is also the page size used by keys 1 and
        // 3.
        int a = getGameAction(code), vis = (getHeight() - 40 - 30) / 34;
        // Keys 2 and 8 or up and down move one row. 5, fire or right opens. Left or 0 goes back. 1
        // and 3 move a page, and 9 and 7 jump to the first and last row. With an empty list, keys
        // 3 and 7 leave selected at 0 because of the outer max.
        if (a == UP || code == KEY_NUM2) { if (selected > 0) { selected--; ensureVisible(vis); repaint(); } }
        else if (a == DOWN || code == KEY_NUM8) { if (selected < entries.size() - 1) { selected++; ensureVisible(vis); repaint(); } }
        else if (a == FIRE || code == KEY_NUM5 || a == RIGHT) openSelected();
        else if (a == LEFT || code == KEY_NUM0) goBack();
        else if (code == KEY_NUM1) { selected = Math.max(0, selected - vis); ensureVisible(vis); repaint(); }
        else if (code == KEY_NUM3) { selected = Math.max(0, Math.min(entries.size() - 1, selected + vis)); ensureVisible(vis); repaint(); }
        else if (code == KEY_NUM9) { selected = 0; scrollTop = 0; repaint(); }
        else if (code == KEY_NUM7) { selected = Math.max(0, entries.size() - 1); ensureVisible(vis); repaint(); }
    }
    /**
     * Scrolls only as far as needed: with vis 7 and selected 9 at scrollTop 0, scrollTop becomes
     * 3, so rows 3 to 9 show.
     */
    private void ensureVisible(int vis) {
        if (selected < scrollTop) scrollTop = selected;
        if (selected >= scrollTop + vis) scrollTop = selected - vis + 1;
        if (scrollTop < 0) scrollTop = 0;
    }

    /**
     * Static entry points for PickerCommandListener, which cannot call the private methods
     * directly.
     */
    static void open(DrivePicker picker) {
        picker.openSelected();
    }

    static void back(DrivePicker picker) {
        picker.goBack();
    }

    /**
     * Stores the given Vector itself in place of the one that was cleared.
     */
    static Vector setEntries(DrivePicker picker, Vector entries) {
        picker.entries = entries;
        return entries;
    }

    static boolean setLoading(DrivePicker picker, boolean loading) {
        picker.loading = loading;
        return loading;
    }

    static String setStatus(DrivePicker picker, String status) {
        picker.status = status;
        return status;
    }

    static AIChatMIDlet getMidlet(DrivePicker picker) {
        return picker.midlet;
    }

    // Insertion sort: folders first, then by name ignoring case.
    static void sortEntries(DrivePicker picker, Vector items) {
        for (int i = 1; i < items.size(); i++) {
            FileEntry cur = (FileEntry) items.elementAt(i);
            int j;
            for (j = i - 1; j >= 0; j--) {
                FileEntry prev = (FileEntry) items.elementAt(j);
                int cmp = prev.isDirectory && !cur.isDirectory ? -1
                        : !prev.isDirectory && cur.isDirectory ? 1
                        : prev.fileName.toLowerCase().compareTo(cur.fileName.toLowerCase());
                // Stopping at cmp <= 0 keeps entries that compare equal in their listed order. For
                // example, "b.png", "Docs", "A.jpg" sorts to "Docs", "A.jpg", "b.png".
                if (cmp <= 0) break;
                items.setElementAt(items.elementAt(j), j + 1);
            }
            // j + 1 is the gap left by the shifting, just after the last entry not greater than
            // cur.
            items.setElementAt(cur, j + 1);
        }
    }

    static String setCurrentPath(DrivePicker picker, String path) {
        picker.currentPath = path;
        return path;
    }

    static Vector getEntries(DrivePicker picker) {
        return picker.entries;
    }

    static ChatCanvas getChat(DrivePicker picker) {
        return picker.chat;
    }
}
