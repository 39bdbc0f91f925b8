/*
 * Checks the static distance state. reload rounds to a multiple of four and derives the coordinate
 * and switch distances from it. adjustCoordinate shifts positions past the coordinate distance out
 * beyond the base distance. readConfiguredDistance falls back to the base for a missing or
 * unusable config.
 */
package dev.xeaf.farlandsorigin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FarlandsOriginStateTest {
    private static final int BASE = FarlandsOriginState.BASE_DISTANCE;

    /**
     * The state is static and shared with other tests, so each test puts the base distance back.
     */
    @AfterEach
    void restoreDefaultDistance() {
        FarlandsOriginState.reload(BASE);
    }

    @Test
    void reloadRoundsDownToAMultipleOfFour() {
        // 1003 rounds down to 1000, giving 998 and 997.
        FarlandsOriginState.reload(1003);
        assertEquals(998, FarlandsOriginState.COORDINATE_DISTANCE);
        assertEquals(997, FarlandsOriginState.SWITCH_DISTANCE);
    }

    @Test
    void adjustCoordinateShiftsOnlyPastTheDistanceOnEitherSide() {
        FarlandsOriginState.reload(1000);
        assertEquals(998, FarlandsOriginState.adjustCoordinate(998));
        assertEquals(-998, FarlandsOriginState.adjustCoordinate(-998));
        assertEquals(BASE + 1, FarlandsOriginState.adjustCoordinate(999));
        assertEquals(-BASE - 1, FarlandsOriginState.adjustCoordinate(-999));
    }

    @Test
    void readConfiguredDistanceFallsBackUnlessALineHoldsAnInt(@TempDir Path dir) throws IOException {
        Path config = dir.resolve("config.yml");
        assertEquals(BASE, FarlandsOriginState.readConfiguredDistance(config));
        Files.writeString(config, "other: 5\n");
        assertEquals(BASE, FarlandsOriginState.readConfiguredDistance(config));
        // Too big for an int, so it falls back rather than overflowing.
        Files.writeString(config, "distance: 99999999999\n");
        assertEquals(BASE, FarlandsOriginState.readConfiguredDistance(config));
        // A comment line and a trailing comment are ignored.
        Files.writeString(config, "# far\ndistance: 2000 # blocks\n");
        assertEquals(2000, FarlandsOriginState.readConfiguredDistance(config));
    }
}
