#!/usr/bin/env python3
"""Builds the FarlandsOrigin datapack from a server jar, as the plug-in's bootstrap does.

Usage: python3 tools/build_datapack.py SERVER_JAR [DATAPACKS_DIR]

DATAPACKS_DIR defaults to world/datapacks; the pack goes into its farlandsorigin folder, which must
not exist yet. The game's data is read from the jar, or from a jar nested inside it (a bundled
server jar holds the game's jar that way). Each entry that can't be found or used is named, with
the reason; the presets that can be used are still written.
"""
import io
import json
import os
import sys
import zipfile

NAMESPACE = "farlandsorigin"
PRESETS = ("overworld", "amplified", "large_biomes")
NOISE_SETTINGS_PREFIX = "data/minecraft/worldgen/noise_settings/"
VANILLA_FINAL_DENSITY = "data/minecraft/worldgen/density_function/overworld/final_density.json"
DENSITY_DIR = "data/" + NAMESPACE + "/worldgen/density_function/"
SLOPED_CHEESE = "minecraft:overworld/sloped_cheese"
BASE_3D_NOISE = "minecraft:overworld/base_3d_noise"
# The copy the plug-in bundles, for a server whose final_density can't be used.
BUNDLED_OLD_NOISE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources",
                                 *DENSITY_DIR.split("/"), "old_overworld_noise.json")
DESCRIPTION = "FarlandsOrigin - Far Lands worldgen overrides (auto-installed)"


def jar_layers(path):
    """The jar, then each jar nested in it."""
    outer = zipfile.ZipFile(path)
    return [outer] + [zipfile.ZipFile(io.BytesIO(outer.read(name))) for name in outer.namelist() if name.endswith(".jar")]


def read_json(layers, name):
    """Returns (object, None), or (None, why it can't be used)."""
    for layer in layers:
        if name in layer.namelist():
            try:
                value = json.loads(layer.read(name).decode("utf-8"))
            except ValueError as e:
                return None, "not valid JSON (%s)" % e
            return (value, None) if isinstance(value, dict) else (None, "not a JSON object")
    return None, "not in the jar, nor in a jar nested in it"


def replace_underground_branch(node):
    """Sets when_out_of_range of the first range_choice on sloped_cheese, depth first, to base_3d_noise."""
    if isinstance(node, dict):
        if node.get("type") == "minecraft:range_choice" and node.get("input") == SLOPED_CHEESE and "when_out_of_range" in node:
            node["when_out_of_range"] = BASE_3D_NOISE
            return True
        return any(replace_underground_branch(value) for value in node.values())
    if isinstance(node, list):
        return any(replace_underground_branch(value) for value in node)
    return False


def build(layers):
    """Returns the pack's files as {path: JSON value}, and the problems found."""
    files, problems = {}, []
    old_noise, why = read_json(layers, VANILLA_FINAL_DENSITY)
    if old_noise is not None and not replace_underground_branch(old_noise):
        old_noise, why = None, "no minecraft:range_choice on %s with a when_out_of_range" % SLOPED_CHEESE
    if old_noise is None:
        problems.append("%s: %s - using the plug-in's bundled old_overworld_noise.json" % (VANILLA_FINAL_DENSITY, why))
        with open(BUNDLED_OLD_NOISE, encoding="utf-8") as f:
            old_noise = json.load(f)
    files[DENSITY_DIR + "old_overworld_noise.json"] = old_noise

    for preset in PRESETS:
        name = NOISE_SETTINGS_PREFIX + preset + ".json"
        settings, why = read_json(layers, name)
        router = settings.get("noise_router") if settings is not None else None
        if settings is None or not isinstance(router, dict) or "final_density" not in router:
            problems.append("%s: %s - skipping %s" % (name, why or "no noise_router.final_density", preset))
            continue
        final_density = router["final_density"]
        if isinstance(final_density, str):
            when_out_of_range = final_density
        else:
            # An inline function gets a file of its own, so the wrapper can name it.
            extracted = "vanilla_final_density_" + preset
            files[DENSITY_DIR + extracted + ".json"] = final_density
            when_out_of_range = NAMESPACE + ":" + extracted
        wrapper = "final_density_" + preset
        files[DENSITY_DIR + wrapper + ".json"] = {
            "type": "minecraft:range_choice",
            "input": {"type": NAMESPACE + ":radius_check"},
            "min_inclusive": 1,
            "max_exclusive": 2,
            "when_in_range": NAMESPACE + ":old_overworld_noise",
            "when_out_of_range": when_out_of_range,
        }
        router["final_density"] = NAMESPACE + ":" + wrapper
        files[NOISE_SETTINGS_PREFIX + preset + ".json"] = settings

    version, why = read_json(layers, "version.json")
    major = (version or {}).get("pack_version", {}).get("data_major")
    if major is None:
        problems.append("version.json: %s - can't tell the data pack format" % (why or "no pack_version.data_major"))
    elif any(name.startswith(NOISE_SETTINGS_PREFIX) for name in files):
        files["pack.mcmeta"] = {"pack": {"description": DESCRIPTION, "min_format": major, "max_format": major}}
    return files, problems


def main(argv):
    if len(argv) not in (2, 3):
        print(__doc__, file=sys.stderr)
        return 2
    pack_dir = os.path.join(argv[2] if len(argv) == 3 else os.path.join("world", "datapacks"), NAMESPACE)
    if os.path.exists(pack_dir):
        print("%s already exists; rename or remove it first." % pack_dir, file=sys.stderr)
        return 1
    try:
        files, problems = build(jar_layers(argv[1]))
    except (OSError, zipfile.BadZipFile) as e:
        print("Can't read %s: %s" % (argv[1], e), file=sys.stderr)
        return 1
    for problem in problems:
        print(problem, file=sys.stderr)
    if "pack.mcmeta" not in files:
        print("No pack written.", file=sys.stderr)
        return 1
    for name, value in files.items():
        path = os.path.join(pack_dir, *name.split("/"))
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "w", encoding="utf-8") as f:
            json.dump(value, f, indent=2)
            f.write("\n")
    print("Wrote %s" % pack_dir)
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv))
