/*
 * Reads applet parameters as strings, colors, ints or floats, returning the given default when the
 * parameter is absent.
 */
import java.applet.Applet;
import java.awt.Color;

public class MyAp extends Applet {
	public synchronized String getParam(String name) {
		return getParameter(name);
	}

	public synchronized String getParam(String name, String def) {
		String v = getParameter(name);
		if (v != null) {
			return v;
		}
		return def;
	}

	public synchronized Color getParam(String name, Color def) {
		String v = getParameter(name);
		// Only a seven-character "#RRGGBB" value is parsed; "#FF8000" gives 0xFF8000, so red 255,
		// green 128 and blue 0. Any other form, or bad hex digits, falls back to def.
		if (v != null && v.length() == 7 && v.charAt(0) == '#') {
			try {
				return (new Color(Integer.parseInt(v.substring(1, 7), 16)));
			} catch (NumberFormatException e) {
			}
		}
		return def;
	}

	public synchronized int getParam(String name, int def) {
		String v = getParameter(name);
		if (v == null) {
			return def;
		}
		// A value that is present but not numeric throws NumberFormatException instead of
		// returning def.
		return Integer.parseInt(v);
	}

	public synchronized float getParam(String name, float def) {
		String v = getParameter(name);
		if (v == null) {
			return def;
		}
		return Float.parseFloat(v);
	}
}
