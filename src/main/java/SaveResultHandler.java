/**
 * Reports a save result on the UI thread. A null error sets the state to saved, which stops the
 * tap path from saving again. Any message sets the state to error and shows it as an ERROR status.
 */
final class SaveResultHandler implements Runnable {
    private final SaveTask task;
    private final String err;
    SaveResultHandler(SaveTask task, String err) {
        this.task = task; this.err = err;
    }
    public void run() {
        if (err == null) {
            ImageGenCanvas.setSaveState(SaveTask.getOwner(task),"saved");
            ImageGenCanvas.setStatus(SaveTask.getOwner(task),"Saved to vapor_img/");
        } else {
            ImageGenCanvas.setSaveState(SaveTask.getOwner(task),"error");
            ImageGenCanvas.setStatus(SaveTask.getOwner(task),"ERROR: " + err);
        }
        SaveTask.getOwner(task).repaint();
    }
}
