#!/usr/bin/env bash
# Build step (generate-sources): puts the classes of every AAR on the class path, makes R and the
# resource package with Debian's aapt, the Robolectric test config, and the trial APKs that the
# backend stand-in serves.
set -e
T=$1
ROOT=$(cd "$(dirname "$0")/.." && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/apks"
res=() pkgs=()
for aar in "$T"/aars/*.aar; do
  n=$(basename "$aar" .aar)
  d="$T/aar-x/$n"
  if [ ! -d "$d" ]; then mkdir -p "$d"; unzip -q -o "$aar" -d "$d"; fi
  dest="$T/classes"
  case "$n" in *monitor-*) dest="$T/test-classes";; esac
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$dest"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -J "$T/generated-sources/r" -M "$ROOT/src/main/AndroidManifest.xml" \
  -S "$ROOT/src/main/res" "${res[@]}" -A "$ROOT/src/main/assets" --auto-add-overlay \
  --extra-packages "$extra" -I "$FW" -F "$T/finance.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<CFG
android_resource_apk=$T/finance.ap_
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$ROOT/src/main/assets
android_custom_package=com.aldavan.finance
CFG
for m in "$ROOT"/stubs/server/apks/*/AndroidManifest.xml; do
  [ -f "$m" ] || continue
  aapt package -f -M "$m" -I "$FW" -F "$T/apks/$(basename "$(dirname "$m")").apk"
done
