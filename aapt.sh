#!/usr/bin/env bash
# Explodes the copied aars onto the class paths and makes R and the resource apk with aapt.
# Usage: aapt.sh <target dir> <framework-res.apk>
set -e
T=$1
rm -rf "$T/aar"; mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/aapt" "$T/generated-sources/aapt"
res=(); pkgs=()
for f in "$T"/aar-files/*.aar; do
  d=$T/aar/$(basename "$f" .aar); mkdir -p "$d"; (cd "$d" && jar xf "$f")
  # Robolectric's own aars belong to the tests
  out=$T/classes; case $(basename "$f") in monitor-*|espresso-*) out=$T/test-classes;; esac
  if [ -f "$d/classes.jar" ]; then (cd "$out" && jar xf "$d/classes.jar"); fi
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I "$2" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/aapt" -F "$T/aapt/resources.ap_"
