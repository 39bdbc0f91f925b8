package dev.xeaf.farlandsorigin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runtime state for the Far Lands: the coordinate distance beyond which coordinates are shifted and
 * the switch distance at which {@link RadiusCheck} reports 1, both recomputed from the configured
 * distance by {@link #reload(int)}.
 *
 * <p>The fields are {@code volatile} because worldgen threads read them while reloads write them.
 */
public final class FarlandsOriginState {

	private FarlandsOriginState() {
	}

	public static final int BASE_DISTANCE = 12550824;

	public static volatile int COORDINATE_DISTANCE = 12550822; // 4 * (BASE_DISTANCE / 4) - 2
	public static volatile int SWITCH_DISTANCE = 12550821;     // 4 * (BASE_DISTANCE / 4) - 3

	private static final Pattern DISTANCE_LINE = Pattern.compile("^\\s*distance\\s*:\\s*(\\d+)\\s*(#.*)?$");

	public static void reload(final int configuredDistance) {
		// Integer division rounds down to a multiple of 4 first, so 1000 and 1003 both give 998
		// and 997.
		COORDINATE_DISTANCE = 4 * (configuredDistance / 4) - 2;
		SWITCH_DISTANCE = 4 * (configuredDistance / 4) - 3;
	}

	/**
	 * Within ±{@code COORDINATE_DISTANCE} a coordinate is returned unchanged; beyond that it is shifted
	 * outward so that it lies the same distance past {@link #BASE_DISTANCE}.
	 */
	public static int adjustCoordinate(final int coordinate) {
		// COORDINATE_DISTANCE is read once, so both comparisons and the shift use the same value
		// if a reload runs concurrently.
		final int coordinateDistance = COORDINATE_DISTANCE;
		// Example with COORDINATE_DISTANCE 998: 1000 becomes 1000 + 12550824 - 998 = 12550826,
		// which is two past BASE_DISTANCE just as 1000 is two past 998.
		if (coordinate > coordinateDistance) {
			return coordinate + BASE_DISTANCE - coordinateDistance;
		}
		if (coordinate < -coordinateDistance) {
			return coordinate - BASE_DISTANCE + coordinateDistance;
		}
		return coordinate;
	}

	/**
	 * Reads the first {@code distance: N} line of {@code configFile}, falling back to
	 * {@link #BASE_DISTANCE} if the file is missing or unreadable, has no such line, or the value
	 * doesn't fit in an int.
	 */
	static int readConfiguredDistance(final Path configFile) {
		try {
			if (Files.isRegularFile(configFile)) {
				for (final String line : Files.readAllLines(configFile)) {
					// The pattern accepts only unsigned digits and an optional trailing # comment,
					// and the first matching line wins.
					final Matcher m = DISTANCE_LINE.matcher(line);
					if (m.matches()) {
						return Integer.parseInt(m.group(1));
					}
				}
			}
		} catch (IOException | NumberFormatException ignored) {
			// Fall through to the default below
		}
		return BASE_DISTANCE;
	}
}
