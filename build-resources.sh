#!/usr/bin/env bash
# Makes R and the resources apk with Debian's aapt from the app's res/ and the unpacked aars' res/,
# puts every aar's jars on the class path (target/classes), and writes the test config that
# Robolectric reads. Argument: Maven's target folder.
set -euo pipefail
target=$1
top=$(cd "$(dirname "$0")" && pwd)
main=$top/src/main
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
args=()
packages=()
for file in "$target"/aar/*.aar; do
    aar=${file%.aar}
    [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
    find "$aar" -name '*.jar' | while read -r jar; do unzip -qo "$jar" -x 'META-INF/*' -d "$target/classes"; done
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        args+=(-S "$aar/res")
        packages+=("$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -M "$main/AndroidManifest.xml" \
    -S "$main/res" "${args[@]}" ${extra:+--extra-packages "$extra"} -A "$main/assets" \
    -I "$framework" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$main/AndroidManifest.xml
android_merged_assets=$main/assets
android_custom_package=com.dranelix.LaguSeventeenOffline
PROPS
