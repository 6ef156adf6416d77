#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): puts the classes of the AARs that Maven
# copied to target/aar/{main,test} on the class paths, and links their res/ with src/main/res by
# aapt2 against Debian's framework-res.apk into R classes and the resource APK Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
A=$T/aar
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $A/flat $A/x
pkgs=()
libs=()
for kind in main test; do
  out=$T/classes
  [ $kind = test ] && out=$T/test-classes
  for aar in $A/$kind/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    d=$A/x/$name
    rm -rf "$d"
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $out
    done
    if [ $kind = main ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
      aapt2 compile --dir "$d/res" -o "$A/flat/$name.zip"
      libs+=(-R "$A/flat/$name.zip")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
pkgs+=(com.zoho.zanalytics com.zoho.zennonix.core)  # the in-app analytics SDK reads its resources through its own R
mkdir -p src/main/assets
aapt2 compile --dir src/main/res -o $A/flat/app.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay --java $T/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  --stable-ids build/stable-ids.txt "${libs[@]}" -R $A/flat/app.zip -A src/main/assets -o $T/app-res.ap_
echo "android_resource_apk=$PWD/$T/app-res.ap_" > $T/test-classes/com/android/tools/test_config.properties
