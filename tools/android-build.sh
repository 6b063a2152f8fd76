#!/usr/bin/env bash
# The Android build steps Maven has no plugin for (run by the pom at generate-resources, given the
# AAR files): aapt links src/main/res into target/resources.ap_, each AAR's classes.jar is unpacked
# into target/classes, and each AAR gets the R class its code loads at run time.
set -euo pipefail
out=target
mkdir -p $out/classes $out/aapt $out/aar-r
# Debian's aapt is Android 10's and refuses the newer foreground service types; Robolectric reads
# the manifest itself.
sed 's/|microphone//' src/main/AndroidManifest.xml > $out/aapt/AndroidManifest.xml
aapt package -f -M $out/aapt/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -F $out/resources.ap_ \
  -J $out/aapt --output-text-symbols $out/aapt
for aar in "$@"; do
  tmp=$(mktemp -d)
  unzip -qo "$aar" classes.jar R.txt AndroidManifest.xml -d "$tmp" 2>/dev/null || true
  [ -f "$tmp/classes.jar" ] && unzip -qo "$tmp/classes.jar" -d $out/classes
  if [ -s "$tmp/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1)
    mkdir -p "$out/aar-r/${pkg//.//}"
    awk -v pkg="$pkg" -f tools/aar-r.awk $out/aapt/R.txt "$tmp/R.txt" > "$out/aar-r/${pkg//.//}/R.java"
  fi
  rm -rf "$tmp"
done
javac -nowarn -d $out/classes $(find $out/aar-r -name R.java)
