/*
 * Drives the Midlet through a headless MicroEmulator whose file-system root lives in a temporary
 * home folder, then checks its forms and the bytes it saves. Each test starts the emulator afresh.
 * open writes a binary file made of an optional header plus writeUTF strings, fills the BinMaster
 * form and applies it. shown polls for a screen by title, and press fires a command by its label.
 * Pages are titled by their zero-based index, and assertSaved compares the file on disk with bytes
 * built the same way as the input.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

public final class MidletTest {

    /**
     * With four fields per form, these nine strings fill pages 0 and 1 and leave one string on
     * page 2.
     */
    private static final String[] NINE = { "s0", "s1", "s2", "s3", "s4", "s5",
            "s6", "s7", "s8" };

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Before
    public void start() throws Exception {
        System.setProperty("user.home", this.home.getRoot().getPath());
        // Creates the c:/other directory before launch, because Files.write in open needs it to
        // exist.
        this.file("text.bin").getParentFile().mkdirs();
        Headless.main(new String[] { "--impl",
                "org.microemu.cldc.file.FileSystem", "Midlet" });
    }

    @Test
    public void startShowsFirstForm() throws Exception {
        Form form = this.shown("BinMaster");
        assertEquals("file:///c:/other/text.bin",
                ((TextField) form.get(0)).getString());
        ChoiceGroup length = (ChoiceGroup) form.get(1);
        // The choice group has four entries and the last is Byte, matching header index 3 in
        // bytes().
        assertEquals("Length: 4 Byte", length.getLabel() + " "
                + length.size() + " " + length.getString(3));
        assertEquals("Fields on the form:", form.get(2).getLabel());
        assertEquals(" Apply Exit", this.press(null));
    }

    @Test
    public void openShowsFirstPage() throws Exception {
        // At four per form, 3001 strings make pages 0 to 750, and the last page holds only s3000.
        String[] strings = new String[3001];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = "s" + i;
        }
        Form page = this.open("text.bin", 1, 4, strings);
        assertEquals(4, page.size());
        assertEquals("s3", ((TextField) page.get(3)).getString());
        assertEquals(" Cancel Next >> Prev. << Save Exit", this.press(null));
        // Prev on page 0 is expected to wrap to the last page.
        this.press("Prev. <<");
        assertEquals("s3000", ((TextField) this.shown("750").get(0))
                .getString());
        this.press("Cancel");
        ((TextField) this.shown("BinMaster").get(0))
                .setString("file:///c:/other/missing.bin");
        // A file that does not exist makes Apply show the Error screen instead of page 0.
        this.press("Apply");
        this.shown("Error");
    }

    @Test
    public void nextAndPrevTurnPages() throws Exception {
        this.open("text.bin", 1, 4, NINE);
        this.press("Next >>");
        this.press("Next >>");
        assertEquals(1, this.shown("2").size());
        this.press("Next >>");
        this.press("Prev. <<");
        // The test expects the third Next to leave the view on page 2, so two Prevs reach page 0.
        // Only the following Prev wraps back to page 2.
        this.press("Prev. <<");
        this.shown("0");
        this.press("Prev. <<");
        this.shown("2");
    }

    @Test
    public void saveWritesEveryString() throws Exception {
        this.open("text.bin", 1, 4, NINE);
        this.press("Next >>");
        ((TextField) this.shown("1").get(0)).setString("edited");
        this.press("Save");
        // With four fields per page, the first field of page 1 is string 4, so only that entry
        // changes.
        String[] saved = NINE.clone();
        saved[4] = "edited";
        this.assertSaved("text.bin", 1, saved);
        this.file("text.bin").delete();
        // With the directory removed as well, Save cannot write the file and must show Error.
        this.file("text.bin").getParentFile().delete();
        this.press("Save");
        this.shown("Error");
    }

    @Test
    public void cancelThenOpenAnotherFile() throws Exception {
        this.open("text.bin", 1, 4, NINE);
        this.press("Next >>");
        this.press("Next >>");
        this.shown("2");
        this.press("Cancel");
        // Header index 2 is a short, and one field per form makes page 1 show the second string.
        this.open("second.bin", 2, 1, "a", "b", "c");
        this.press("Next >>");
        assertEquals("b", ((TextField) this.shown("1").get(0)).getString());
        this.press("Save");
        this.assertSaved("second.bin", 2, "a", "b", "c");
    }

    @Test
    public void exitDestroysMidlet() throws Exception {
        this.shown("BinMaster");
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        this.press("Exit");
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void noAndByteHeadersAreReadAndWritten() throws Exception {
        // length takes only the values 0 (no header) and 3 (a single byte).
        for (int length = 0; length < 4; length += 3) {
            this.open("text.bin", length, 7, NINE);
            this.press("Save");
            this.assertSaved("text.bin", length, NINE);
            this.press("Cancel");
        }
    }

    private File file(String name) {
        return new File(this.home.getRoot(),
                ".microemulator/filesystem/c:/other/" + name);
    }

    /**
     * length is the Length choice index. 1 writes a four-byte int, 2 a short, 3 one byte and 0
     * nothing, each holding 42. Every string follows in modified UTF-8 with a two-byte length
     * prefix.
     */
    private static byte[] bytes(int length, String[] strings)
            throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        if (length == 1) {
            dos.writeInt(42);
        } else if (length == 2) {
            dos.writeShort(42);
        } else if (length == 3) {
            dos.writeByte(42);
        }
        for (int i = 0; i < strings.length; i++) {
            dos.writeUTF(strings[i]);
        }
        return bytes.toByteArray();
    }

    private void assertSaved(String name, int length, String... strings)
            throws Exception {
        assertArrayEquals(bytes(length, strings),
                Files.readAllBytes(this.file(name).toPath()));
    }

    private Form open(String name, int length, int fieldsOnForm,
            String... strings) throws Exception {
        // Replaces any earlier content, so a file reused across loop passes starts fresh.
        Files.write(this.file(name).toPath(), bytes(length, strings));
        Form form = this.shown("BinMaster");
        ((TextField) form.get(0)).setString("file:///c:/other/" + name);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(length, true);
        ((TextField) form.get(2)).setString(String.valueOf(fieldsOnForm));
        this.press("Apply");
        // A successful Apply is expected to land on page 0, and its first field must hold the
        // first string.
        Form page = this.shown("0");
        assertEquals(strings[0], ((TextField) page.get(0)).getString());
        return page;
    }

    private Form shown(String title) throws InterruptedException {
        // 400 polls of 25 ms give a screen about ten seconds to appear before the test fails.
        for (int wait = 0; wait < 400; wait++) {
            Displayable current = display().getCurrent();
            if (current != null && title.equals(current.getTitle())) {
                // A matching screen that is not a Form, such as Error, yields null, so callers
                // that only wait for it can ignore the result.
                return current instanceof Form ? (Form) current : null;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("form " + title + " is not shown");
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    // presses the command with this label, or lists the labels for null
    private String press(String label) {
        String labels = "";
        for (Object command : display().getCurrentUI().getCommandsUI()) {
            Command shown = ((CommandUI) command).getCommand();
            if (shown.getLabel().equals(label)) {
                display().commandAction(shown, display().getCurrent());
                return label;
            }
            // Each label is added with a leading space, which is why the expected lists start with
            // a space.
            labels += " " + shown.getLabel();
        }
        if (label != null) {
            fail(label + " is not among" + labels);
        }
        return labels;
    }
}
