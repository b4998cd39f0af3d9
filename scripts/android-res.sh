#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin has copied every
# AAR dependency (transitive ones too) to target/aar/<scope>/<groupId>.<artifactId>-<version>.aar.
#  1. unpacks each AAR; its classes.jar (+ libs/*.jar) goes into target/classes (compile scope)
#     or target/test-classes (test scope: androidx.test:monitor, espresso-idling-resource);
#  2. runs aapt over the app res + every AAR res: R.java for the app and for each library
#     package (--extra-packages), and target/resources.ap_, which Robolectric loads
#     (see src/test/resources/com/android/tools/test_config.properties).
# Needs bash, unzip, aapt and framework-res.apk: apt-get install aapt android-framework-res unzip
set -euo pipefail
basedir=$1 target=$2
fwres=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
gen=$target/generated-sources/r

res_args=(-S "$basedir/src/main/res") pkgs=()
for aar in "$target"/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")") d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  if [ "$scope" = test ]; then dest=$target/test-classes; else dest=$target/classes; fi
  mkdir -p "$dest"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest"; fi
  done
  if [ "$scope" = test ]; then continue; fi
  has_res=$(ls -A "$d/res" 2>/dev/null || true)
  if [ -n "$has_res" ]; then res_args+=(-S "$d/res"); fi
  # a library needs its own R class if it has resources or its code uses some (non-empty R.txt)
  if [ -n "$has_res" ] || [ -s "$d/R.txt" ]; then
    pkgs+=("$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')")
  fi
done

assets=(); if [ -d "$basedir/src/main/assets" ]; then assets=(-A "$basedir/src/main/assets"); fi
rm -rf "$gen" && mkdir -p "$gen"
extra=(); if [ ${#pkgs[@]} -gt 0 ]; then
  extra=(--extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)"); fi
set -x
aapt package -f -m --auto-add-overlay \
  -M "$basedir/src/main/AndroidManifest.xml" "${res_args[@]}" "${assets[@]}" \
  -I "$fwres" "${extra[@]}" \
  -J "$gen" -F "$target/resources.ap_"
