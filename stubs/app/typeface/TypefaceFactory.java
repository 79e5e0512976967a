// Stand-in for androidx.core's TypefaceCompat: builds the typeface from a copy of the fetched font file.
package app.typeface;

import android.content.Context;
import android.graphics.Typeface;
import app.fonts.FontInfo;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class TypefaceFactory {
    public static TypefaceFactory instance = new TypefaceFactory();

    public Typeface createFromFontInfo(Context context, FontInfo[] fonts, int style) {
        File file = new File(context.getCacheDir(), ".font" + android.os.Process.myTid());
        // This always reads the first font, while TypefaceCompat picks the font that best matches
        // the requested style.
        try (InputStream in = context.getContentResolver().openInputStream(fonts[0].uri)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return Typeface.create(Typeface.createFromFile(file), style);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            file.delete();
        }
    }
}
