/*
 * Routes the OK command to DrivePicker.open and every other command, Back and Cancel included, to
 * DrivePicker.back.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class PickerCommandListener implements CommandListener {
    private final DrivePicker picker;

    PickerCommandListener(DrivePicker p) {
        this.picker = p;
    }

    public final void commandAction(Command c, Displayable d) {
        if (c.getCommandType() == Command.OK) { DrivePicker.open(picker); }
        else { DrivePicker.back(picker); }
    }
}
