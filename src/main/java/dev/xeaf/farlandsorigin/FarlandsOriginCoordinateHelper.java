package dev.xeaf.farlandsorigin;

/**
 * Source of BlendedNoise's injected {@code farlandsorigin$adjustCoordinate}
 * helper (see {@link BlendedNoiseTransformer}).
 *
 * <p>Not called by any plugin code directly: its compiled bytecode is read
 * at transform time and copied into BlendedNoise.
 *
 * <p>Coordinates beyond {@code [-coordinateDistance, coordinateDistance]} are
 * pushed further out by {@code baseDistance - coordinateDistance}; coordinates
 * inside that range are left unchanged.
 */
final class FarlandsOriginCoordinateHelper {

  private FarlandsOriginCoordinateHelper() {
  }

  // These become ordinary static fields of BlendedNoise once merged (see
  // BlendedNoiseTransformer), so they are prefixed to avoid colliding with
  // BlendedNoise's own fields. They are filled lazily on the first call from
  // the system properties set by FarlandsOriginState. The flag is volatile and set last, so a
  // thread that sees it set also sees both distances.
  private static volatile boolean farlandsorigin$initialized;
  private static int farlandsorigin$coordinateDistance;
  private static int farlandsorigin$baseDistance;

  /**
   * With the defaults (cd 12550822, base 12550824), 12550823 maps to 12550825 and -12550823 maps
   * to -12550825. Values from -12550822 to 12550822 are unchanged.
   */
  private static int farlandsorigin$adjustCoordinate(int coordinate) {
    // The properties are read once per class. Later reload() calls are not seen after the first
    // call.
    if (!farlandsorigin$initialized) {
      // These defaults equal what reload(12_550_824) exports.
      farlandsorigin$coordinateDistance = Integer.parseInt(System.getProperty("farlandsorigin.coordinateDistance", "12550822"));
      farlandsorigin$baseDistance = Integer.parseInt(System.getProperty("farlandsorigin.baseDistance", "12550824"));
      farlandsorigin$initialized = true;
    }
    int cd = farlandsorigin$coordinateDistance;
    return coordinate > cd
        // beyond the positive distance: shift outward by baseDistance - coordinateDistance
        ? coordinate + farlandsorigin$baseDistance - cd
        // beyond the negative distance: shift outward the other way
        : coordinate < -cd
            ? coordinate - farlandsorigin$baseDistance + cd
            // take no action
            : coordinate;
  }
}
