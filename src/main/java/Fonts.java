/*
 * Creates the small and medium plain system fonts once as shared constants, and takes the medium
 * font's height as the line height.
 */
import javax.microedition.lcdui.Font;

public final class Fonts {
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final int lineHeight = mediumFont.getHeight();
}
