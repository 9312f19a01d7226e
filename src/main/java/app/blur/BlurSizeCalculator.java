/*
 * Turns a view's measured size into a downscaled blur bitmap size. The width is divided by the
 * scale factor, rounded up, then rounded up again to a multiple of 64. The height follows the
 * resulting actual ratio, so the aspect is kept. Callers check isZeroSize before calculateSize.
 */
package app.blur;

public class BlurSizeCalculator {
    private final float mScaleFactor;

    public BlurSizeCalculator(float mScaleFactor) {
        this.mScaleFactor = mScaleFactor;
    }

    private int scaleDimension(float value) {
        // Ceiling keeps any positive size at least 1; with factor 6, 1 becomes 1 and 1080 becomes
        // 180.
        return (int) Math.ceil(value / mScaleFactor);
    }

    // Rounds up to the next multiple of 64
    private int alignTo64(int r) {
        int n = 64;
        int m = r % n;
        return m == 0 ? r : r - m + n;
    }

    /**
     * True when either scaled dimension is 0, as for a view not yet measured (0 px).
     */
    boolean isZeroSize(int w, int h) {
        return scaleDimension(h) == 0 || scaleDimension(w) == 0;
    }

    BlurSize calculateSize(int width, int height) {
        // Example with factor 6 and 1080x600: 180 aligns to 192, scaleX = 5.625, height =
        // ceil(106.67) = 107, giving 192x107.
        int w = alignTo64(scaleDimension(width));
        float scaleX = width / (float) w;
        int h = (int) Math.ceil(height / scaleX);
        return new BlurSize(w, h, scaleX);
    }

    static class BlurSize {
        final int width;
        final int height;
        final float scaleFactor;

        BlurSize(int width, int height, float scaleFactor) {
            this.width = width;
            this.height = height;
            this.scaleFactor = scaleFactor;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;

            BlurSize size = (BlurSize) obj;

            if (width != size.width) return false;
            if (height != size.height) return false;
            return Float.compare(size.scaleFactor, scaleFactor) == 0;
        }

        @Override
        public int hashCode() {
            int result = width;
            result = 31 * result + height;
            // Both +0.0f and -0.0f hash to 0, since == treats them as equal.
            result = 31 * result + (scaleFactor != +0.0f ? Float.floatToIntBits(scaleFactor) : 0);
            return result;
        }

        @Override
        public String toString() {
            return "Size{width=" + width + ", " + "height=" + height + ", " +
                    "scaleFactor=" + scaleFactor + "}";
        }
    }
}
