// Stand-in for androidx.core's TypefaceCompat.
package app.typeface;

import android.content.Context;
import android.graphics.Typeface;
import app.fonts.FontInfo;

public class TypefaceFactory {
    public static TypefaceFactory instance = new TypefaceFactory();

    public Typeface createFromFontInfo(Context context, FontInfo[] fonts, int style) {
        return null;
    }
}
