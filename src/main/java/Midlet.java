/*
 * Edits a binary file made of an optional leading int, short or byte followed by strings in
 * DataInputStream's UTF format. Apply loads every string into a text field and spreads the fields
 * over numbered pages of the chosen size until a read fails at end of file. Next and Prev move
 * among the pages, and Save rewrites the whole file from the stored number and the current field
 * texts. Cancel drops the pages, and every page reports its commands to this object.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class Midlet extends MIDlet implements CommandListener {

    /**
     * Its selected index is read at both load and save time, so changing it in between changes the
     * saved format.
     */
    private ChoiceGroup lengthChoice;
    private TextField fileChoice;
    private TextField[] fields;
    private TextField fieldsOnForm;
    private int numFields = 0;
    /**
     * Leading number read on Apply and written back on Save; it keeps its previous value when
     * index 0 is chosen.
     */
    private int numberInt = 0;
    private Display display;
    private String fileName;
    /**
     * Index of the last page built, which is the page Next stops at and Prev wraps to.
     */
    private int pageIdx;
    private int currFormIdx = 0;
    private Form[] forms;
    private Command cancelCommand;
    private Command okCommand;
    private Command exitCommand;
    /**
     * Cap on pages per load; the page loop stops here even if strings remain.
     */
    private static int MAX_PAGENUMBER = 3000;
    private Form mainForm;
    private Command nextCommand = new Command("Next >>", Command.EXIT, 2);

    private Command prevCommand = new Command("Prev. <<", Command.EXIT, 3);
    private Command saveCommand;
    private Command applyCommand;

    public Midlet() {
        this.saveCommand = new Command("Save", Command.EXIT, 4);
        this.applyCommand = new Command("Apply", Command.OK, 0);
        this.exitCommand = new Command("Exit", Command.EXIT, 5);
        this.cancelCommand = new Command("Cancel", Command.BACK, 1);
    }

    public final void startApp() {
        this.mainForm = new Form("BinMaster");

        // input filePath
        this.fileChoice = new TextField("Path:", "file:///c:/other/text.bin",
                1000, TextField.ANY);

        this.mainForm.append(this.fileChoice);
        this.lengthChoice = new DataTypeChoice(this, "Length:",
                ChoiceGroup.POPUP);

        this.mainForm.append(this.lengthChoice);

        this.fieldsOnForm = new TextField("Fields on the form:", "7", 100,
                TextField.NUMERIC);
        this.mainForm.append(this.fieldsOnForm);
        this.mainForm.addCommand(this.applyCommand);
        this.mainForm.addCommand(this.exitCommand);
        this.mainForm.setCommandListener(this);

        this.display = Display.getDisplay(this);
        this.display.setCurrent(this.mainForm);
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }

    /**
     * Dispatches by command identity; any command not matched below, including Exit, destroys the
     * app.
     */
    public final void commandAction(Command command, Displayable displayable) {
        FileConnection fc = null;
        if (command == this.applyCommand) {
            DataInputStream dis = null;
            try {
                this.fileName = this.fileChoice.getString();
                fc = (FileConnection) Connector.open(this.fileName,
                        Connector.READ);
                dis = fc.openDataInputStream();
                // Indexes 0 to 3 read 0, 4, 2 or 1 header bytes; readShort and readByte
                // sign-extend into the int.
                switch (this.lengthChoice.getSelectedIndex()) {
                case 0:
                    break;

                case 1:
                    this.numberInt = dis.readInt();
                    break;

                case 2:
                    this.numberInt = dis.readShort();
                    break;

                case 3:
                    this.numberInt = dis.readByte();
                    break;
                }
                // each string takes at least the two bytes of its length
                this.fields = new TextField[(int) fc.fileSize() / 2];
                this.numFields = 0;
                this.currFormIdx = 0;
                int fieldsPerForm = Integer.parseInt(this.fieldsOnForm
                        .getString());
                this.forms = new Form[MAX_PAGENUMBER];
                // pages are filled until the end of the file is reached
                for (this.pageIdx = 0; this.pageIdx < MAX_PAGENUMBER; this.pageIdx++) {
                    this.forms[this.pageIdx] = new Form(String
                            .valueOf(this.pageIdx));
                    // An end of file on any readUTF jumps to the catch and leaves the current page
                    // partly filled; for example, 10 strings at 7 per page give page 0 with 7 and
                    // page 1 with 3, so pageIdx ends at 1.
                    for (int formPos = 0; formPos < fieldsPerForm; formPos++) {
                        this.fields[this.numFields] = new TextField("", dis.readUTF(),
                                10000, TextField.ANY);
                        this.forms[this.pageIdx].append(this.fields[this.numFields]);
                        this.numFields++;
                    }
                    // Each full page gets its commands here, before pageIdx moves on.
                    Midlet.addPageCommands(this);
                }
            } catch (IOException ioe) {
                // Forms is null only when the open, the header read or the size lookup failed;
                // otherwise this is the normal end of file, and the partial page still needs its
                // commands.
                if (this.forms == null) {
                    this.display.setCurrent(new Alert("Error", ioe.toString(),
                            null, AlertType.ERROR));
                } else {
                    Midlet.addPageCommands(this);
                }
            }
            // Streams are closed after both success and failure, and close errors are ignored.
            try {
                if (dis != null) {
                    dis.close();
                }
                if (fc != null) {
                    fc.close();
                }
            } catch (IOException ioe) {
            }
            // The first page is shown and the device vibrates for 1000 ms to signal that loading
            // finished.
            if (this.forms != null) {
                this.display.setCurrent(this.forms[0]);
                this.display.vibrate(1000);
            }
        } else if (command == this.nextCommand) {
            // Next stops at the last page: with pageIdx 2, Next from page 2 stays on page 2.
            this.currFormIdx = (this.currFormIdx < this.pageIdx) ? ++this.currFormIdx
                    : this.pageIdx;
            this.display.setCurrent(this.forms[this.currFormIdx]);
        } else if (command == this.prevCommand) {
            // Prev wraps, so from page 0 it jumps to page pageIdx.
            this.currFormIdx = (this.currFormIdx > 0) ? --this.currFormIdx
                    : this.pageIdx;
            this.display.setCurrent(this.forms[this.currFormIdx]);
        } else if (command == this.cancelCommand) {
            // Dropping both arrays lets the loaded pages be collected before the next Apply.
            this.forms = null;
            this.fields = null;
            System.gc();
            this.display.setCurrent(this.mainForm);
        } else if (command == this.saveCommand) {
            DataOutputStream dos = null;
            try {
                // Opened in the default read-write mode and truncated to zero, so no old bytes
                // remain past the new end.
                fc = (FileConnection) Connector.open(this.fileName);
                fc.truncate(0);
                dos = fc.openDataOutputStream();

                // Uses the width selected now; writeShort and writeByte keep only the low 16 or 8
                // bits of numberInt.
                switch (this.lengthChoice.getSelectedIndex()) {
                case 0:
                    break;

                case 1:
                    dos.writeInt(this.numberInt);
                    break;

                case 2:
                    dos.writeShort(this.numberInt);
                    break;

                case 3:
                    dos.writeByte(this.numberInt);
                    break;
                }

                int field = 0;
                // Only the first numFields entries are written, in reading order.
                while (field < this.numFields) {
                    dos.writeUTF(this.fields[field].getString());
                    field++;
                }
                dos.close();
                fc.close();
                this.display.vibrate(1000);
            } catch (IOException ioe) {
                this.display.setCurrent(new Alert("Error", ioe.toString(),
                        null, AlertType.ERROR));
                try {
                    if (dos != null) {
                        dos.close();
                    }
                    if (fc != null) {
                        fc.close();
                    }
                } catch (IOException closeError) {
                }
            }
        } else {
            this.destroyApp(true);
        }
    }

    /**
     * Works on forms[pageIdx], so pageIdx must already point at the page being finished.
     */
    private static void addPageCommands(Midlet midlet) {
        midlet.forms[midlet.pageIdx].addCommand(midlet.prevCommand);
        midlet.forms[midlet.pageIdx].addCommand(midlet.nextCommand);
        midlet.forms[midlet.pageIdx].addCommand(midlet.saveCommand);
        midlet.forms[midlet.pageIdx].addCommand(midlet.cancelCommand);
        midlet.forms[midlet.pageIdx].addCommand(midlet.exitCommand);
        midlet.forms[midlet.pageIdx].setCommandListener(midlet);
    }
}
