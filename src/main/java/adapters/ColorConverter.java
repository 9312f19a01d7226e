package adapters;

import android.content.res.ColorStateList;

import androidx.databinding.adapters.Converters;

/** Color conversions used by the generated bindings. */
public final class ColorConverter {

    private ColorConverter() {
    }

    /** A single-color state list for a color int. */
    public static ColorStateList toColorStateList(int color) {
        return Converters.convertColorToColorStateList(color);
    }
}
