/*
 * Popup list whose indexes 0 to 3 choose no leading number, or an int, short or byte one.
 */
import javax.microedition.lcdui.ChoiceGroup;

final class DataTypeChoice extends ChoiceGroup {

    DataTypeChoice(Midlet midlet, String text, int choiceType) {
        super(text, ChoiceGroup.POPUP);
        this.append("No", null);
        this.append("Integer", null);
        this.append("Short", null);
        this.append("Byte", null);
    }
}
