package lt.quaroria.kaunas;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

/**
 * Robolectric's legacy bitmap returns a mutable source itself where Android copies it, so a copy
 * of a view's drawing cache would be recycled with the cache. This copies, as a device does.
 */
@Implements(Bitmap.class)
public class ShadowCopyingBitmap extends ShadowLegacyBitmap {

	@Implementation
	protected static Bitmap createBitmap(Bitmap src, int x, int y, int width, int height, Matrix matrix,
			boolean filter) {
		if (src.isMutable() && x == 0 && y == 0 && width == src.getWidth() && height == src.getHeight()
				&& (matrix == null || matrix.isIdentity())) {
			return src.copy(src.getConfig(), false);
		}
		return ShadowLegacyBitmap.createBitmap(src, x, y, width, height, matrix, filter);
	}
}
