#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run in generate-sources:
# - every AAR copied to target/aars is unpacked; its classes go into target/classes;
# - the manifests are merged (build/merge_manifest.py) into target/AndroidManifest.xml;
# - the AARs' res and the app's src/main/res are compiled and linked by aapt2 into
#   target/resources.apk (read by Robolectric) and R.java for the app and each library;
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/flat
# The framework to link against: Debian's framework-res.apk (API 29) lacks android:attr/lStar,
# which androidx.core 1.9.0 needs, so the resource table of Robolectric's android-all 14 is used,
# zipped with its manifest as an apk.
FRAMEWORK=$T/framework/android-14.apk
if [ ! -f $FRAMEWORK ]; then
  rm -rf $T/framework/x && mkdir -p $T/framework/x
  unzip -qo $T/framework/android-all-14.jar resources.arsc AndroidManifest.xml -d $T/framework/x
  (cd $T/framework/x && zip -q0 ../android-14.apk resources.arsc AndroidManifest.xml)
fi

packages=()
overlays=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes -x 'META-INF/*'
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      aapt2 compile --dir "$dir/res" -o $T/flat/$name.zip
    fi
    touch "$dir/.done"
  fi
  if [ -f $T/flat/$name.zip ]; then
    overlays+=(-R $T/flat/$name.zip)
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

rm -f $T/flat/app.zip
aapt2 compile --dir src/main/res -o $T/flat/app.zip
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
extra=$(IFS=:; echo "${packages[*]}")
python3 build/merge_manifest.py src/main/AndroidManifest.xml $T/AndroidManifest.xml $T/aar/*/AndroidManifest.xml
aapt2 link -I "$FRAMEWORK" --manifest $T/AndroidManifest.xml \
  --min-sdk-version 21 --target-sdk-version 30 \
  --auto-add-overlay --non-final-ids --extra-packages "$extra" \
  --java $T/generated-sources/r -o $T/resources.apk \
  "${overlays[@]}" -R $T/flat/app.zip
