/*
 * Stand-in for the native military-symbol renderer behind SymbolDictionary.nativeGetSymbolImage:
 * the handle is the path of the dictionary file; a symbol the dictionary knows is drawn as a plain
 * placeholder (a frame filled with the colour of its affiliation), an unknown name is refused.
 */
package standin.shadows;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.esri.core.internal.symbol.advanced.SymbolDictionaryInternal;
import com.esri.core.symbol.advanced.SymbolDictionary;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each call reopens the dictionary from its path; a missing file or a null bitmap gives false, and
 * the black frame is one sixteenth of the shorter side, never under one pixel.
 */
@Implements(value = SymbolDictionary.class, isInAndroidSdk = false)
public class ShadowSymbolDictionary {

	@Implementation
	protected static boolean nativeGetSymbolImage(String handle, String symbolName, Bitmap bitmap) {
		Map<String, String> values;
		try {
			values = open(handle).getSymbolValues(symbolName);
		} catch (FileNotFoundException e) {
			return false;
		}
		if (values.isEmpty() || bitmap == null)
			return false;
		int w = bitmap.getWidth(), h = bitmap.getHeight(), frame = Math.max(1, Math.min(w, h) / 16);
		bitmap.eraseColor(color(values.get("Affiliation")));
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				if (x < frame || y < frame || x >= w - frame || y >= h - frame)
					bitmap.setPixel(x, y, Color.BLACK);
		return true;
	}

	/** The dictionary whose file is at the path. */
	static SymbolDictionaryInternal open(String path) throws FileNotFoundException {
		File f = new File(path);
		return new SymbolDictionaryInternal(f.getName().replaceFirst("\\.dat$", ""), f.getParent());
	}

	/** The frame fill of an affiliation: friend blue, hostile red, neutral green, else yellow. */
	static int color(String affiliation) {
		if ("Friend".equalsIgnoreCase(affiliation))
			return 0xFF80E0FF;
		if ("Hostile".equalsIgnoreCase(affiliation))
			return 0xFFFF8080;
		if ("Neutral".equalsIgnoreCase(affiliation))
			return 0xFFAAFFAA;
		return 0xFFFFFF80;
	}
}
