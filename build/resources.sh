#!/usr/bin/env bash
# Maven's part of the Android build: unpacks the AARs that copy-dependencies left in target/aars,
# puts their classes on the class path (target/classes), packs the app's and the AARs' resources
# and assets with aapt, and tells Robolectric where the packed resources are.
set -euo pipefail
target=$1
top=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
res=(-S "$top/src/main/res")
packages=()
for aar in "$target"/aars/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -q "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
  done
  [ -d "$dir/res" ] || continue
  # This aapt knows API 29: newer resource folders go, and <id> becomes the older <item type="id">.
  rm -rf "$dir"/res/*-v3?
  find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
# The app's assets: src/main/assets, and the stand-in web UI as public/.
rm -rf "$target/assets" && mkdir -p "$target/assets/public"
cp -r "$top/src/main/assets/." "$target/assets/"
cp -r "$top/stubs/web/." "$target/assets/public/"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$top/src/main/AndroidManifest.xml" -I "$framework" \
  "${res[@]}" -A "$target/assets" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
# The checked-in R.java is the app's R.
rm "$target/generated-sources/r/com/alnezo/aryaledger/R.java"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.alnezo.aryaledger
EOF
