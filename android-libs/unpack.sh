#!/usr/bin/env bash
# Unpacks each AAR copied to TARGET/aar-files into TARGET/aars/NAME (for aapt) and puts the classes of its
# classes.jar and libs/*.jar into TARGET/classes. Usage: unpack.sh TARGET
set -euo pipefail
target=$(cd "$1" && pwd)
rm -rf "$target/aars"
mkdir -p "$target/classes"
for aar in "$target"/aar-files/*.aar; do
  dir=$target/aars/$(basename "$aar" .aar)
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$target/classes" && jar xf "$jar")
  done
done
rm -f "$target/classes/META-INF/MANIFEST.MF"
