/** Lightweight holder for a directory or file entry */
final class FileEntry {
    String  fileName;
    boolean isDirectory;
    boolean isImage; /* always false for directories */

    FileEntry(String name, boolean isDir) {
        fileName    = name;
        isDirectory = isDir;
        /* classify image by extension */
        if (!isDir) {
            // Lower-cased first so "PHOTO.JPG" and "photo.jpg" both count as images; only the
            // extension is checked, never the content.
            String lc = name.toLowerCase();
            isImage = lc.endsWith(".png")  ||
                      lc.endsWith(".jpg")  ||
                      lc.endsWith(".jpeg") ||
                      lc.endsWith(".gif")  ||
                      lc.endsWith(".bmp");
        }
    }
}
