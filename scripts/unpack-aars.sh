#!/usr/bin/env bash
# Unpack AAR files and merge their Java classes into one class directory.
#   unpack-aars.sh AAR_FILES_DIR AARS_OUT_DIR CLASSES_OUT_DIR
# AAR_FILES_DIR   : *.aar files (put there by maven-dependency-plugin:copy-dependencies)
# AARS_OUT_DIR    : each AAR is unpacked to AARS_OUT_DIR/<file name without .aar>/ (res/, R.txt, AndroidManifest.xml...)
# CLASSES_OUT_DIR : classes.jar and libs/*.jar of every AAR are extracted here
set -euo pipefail
src=$(cd "$1" && pwd)
mkdir -p "$2" "$3"
out=$(cd "$2" && pwd)
classes=$(cd "$3" && pwd)
if command -v unzip >/dev/null 2>&1; then
  extract() { unzip -q -o "$1" -d "$2"; }
else
  extract() { (cd "$2" && jar xf "$1"); }
fi
n=0
shopt -s nullglob
# drop unpacked AARs whose .aar is gone: aapt reads every dir in AARS_OUT_DIR
for dir in "$out"/*/; do
  dir=${dir%/}
  [ -f "$src/$(basename "$dir").aar" ] || { echo "unpack-aars: removing stale $dir"; rm -rf "$dir"; }
done
for aar in "$src"/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$out/$name"
  if [ -f "$dir/.unpacked" ]; then continue; fi
  rm -rf "$dir"; mkdir -p "$dir"
  extract "$aar" "$dir"
  # aapt (v1) compatibility of values XML written for aapt2:
  #  <id name="x"/>                      -> <item type="id" name="x"/>  ("Found tag id where item is expected")
  #  <attr format="f" name="android:x"/> -> <attr name="android:x"/>    ('Attribute "android:x" has already been defined')
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i \
      -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="\(android:[^"]*\)"#<attr name="\1"#g' \
      -e 's#<attr name="\(android:[^"]*\)" format="[^"]*"#<attr name="\1"#g'
    #  layouts that use @id/x above the element that declares @+id/x ("No resource found that matches
    #  the given name"): declare every @+id of the AAR up front in values/aapt1-ids.xml
    ids=$(grep -rhoE '@\+id/[A-Za-z0-9_.]+' "$dir/res" | sed 's#@+id/##' | sort -u || true)
    if [ -n "$ids" ]; then
      mkdir -p "$dir/res/values"
      { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
        for i in $ids; do echo "  <item type=\"id\" name=\"$i\"/>"; done
        echo '</resources>'; } > "$dir/res/values/aapt1-ids.xml"
    fi
  fi
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] || continue
    extract "$j" "$classes"
  done
  touch "$dir/.unpacked"
  n=$((n+1))
done
rm -f "$classes/META-INF/MANIFEST.MF"
echo "unpack-aars: unpacked $n new AAR(s) into $out, classes into $classes"
