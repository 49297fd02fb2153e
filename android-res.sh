#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar, puts their classes on the class path
# (target/classes) and runs aapt over the app's and the AARs' resources: it writes R.java for
# every package into the generated sources and the resource APK that Robolectric reads.
# Usage: android-res.sh TARGET_DIR GENERATED_SOURCES_DIR
set -euo pipefail
target=$1
gen=$2
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar-unpacked" "$gen"
mkdir -p "$target/aar-unpacked" "$target/classes" "$gen"
res_args=(-S src/main/res)
packages=org.litepal
for aar in "$target"/aar/*.aar; do
    dir="$target/aar-unpacked/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ] || [ -s "$dir/R.txt" ]; then
        [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    "${res_args[@]}" \
    -I "$framework" \
    --extra-packages "$packages" \
    -J "$gen" \
    -F "$target/resources.apk"

# The project keeps its own com.selsaro.cloudshop.Manifest (the permission names).
rm -f "$gen/com/selsaro/cloudshop/Manifest.java"
