#!/usr/bin/env bash
# Called by Maven (generate-sources) with the build folder: fetches Cordova's framework and
# cordova.js, unpacks the AARs that dependency:copy-dependencies left in aar/, and has aapt make
# the R classes and the resource file (with the assets) that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
t=$1

if [ ! -d "$t/cordova/package" ]; then
    mkdir -p "$t/cordova"
    (cd "$t/cordova" && npm pack --silent cordova-android@9.1.0 && tar xzf cordova-android-9.1.0.tgz)
fi

res=() packages=()
for aar in "$t"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$t/classes"
    done
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

rm -rf "$t/assets" && cp -r src/main/assets "$t/assets"
cp "$t/cordova/package/bin/templates/project/assets/www/cordova.js" "$t/assets/www/"

mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
    -A "$t/assets" -J "$t/generated-sources/r" -F "$t/resources.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$(cd "$t" && pwd)/resources.ap_" \
    "$PWD/src/main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"
