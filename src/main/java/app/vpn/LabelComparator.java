package app.vpn;

import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

// Orders entries by their "label" ignoring case; entries without a label come first.
public final class LabelComparator implements Comparator {
	@Override
	public int compare(Object lhs, Object rhs) {
		String left = (String) ((Map<?, ?>) lhs).get("label");
		// Locale.ROOT keeps case folding independent of the device locale.
		String leftKey = left != null ? left.toLowerCase(Locale.ROOT) : null;
		String right = (String) ((Map<?, ?>) rhs).get("label");
		String rightKey = right != null ? right.toLowerCase(Locale.ROOT) : null;
		// Reference check catches both-null; equal strings in different objects reach compareTo,
		// which returns 0.
		if (leftKey == rightKey) return 0;
		if (leftKey == null) return -1;
		if (rightKey == null) return 1;
		return leftKey.compareTo(rightKey);
	}
}
