#!/usr/bin/env bash
# Does for this Maven build what Android's Gradle plugin would: puts the AARs' classes on the
# class path, generates R (the app's and each library's) with Debian's aapt, and writes
# Robolectric's test config. Maven runs it in generate-sources; $1 is the build directory.
set -euo pipefail
B="$1"
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
X="$B/aar-x"
rm -rf "$X" "$B/generated-sources/r"
mkdir -p "$X" "$B/classes" "$B/test-classes/com/android/tools" "$B/generated-sources/r"
res=() pkgs=()
for f in "$B"/aar/all/*.aar; do
    n=$(basename "$f" .aar)
    d="$X/$n"
    unzip -qo "$f" -d "$d"
    # AARs that only the tests use go to the test classes.
    out="$B/test-classes"
    [ -e "$B/aar/main/$n.aar" ] && out="$B/classes"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$out"
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # Debian's aapt (API 29 framework) knows no android:lStar, and wants ids as <item>.
        find "$d/res" -name '*.xml' -exec sed -i -e 's/ android:lStar="[^"]*"//g' \
            -e '/android:lStar/d' -e 's/<id name="\([^"]*\)"[ ]*\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
assets=()
[ -d "$ROOT/src/main/assets" ] && assets=(-A "$ROOT/src/main/assets")
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" \
    "${res[@]}" "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -J "$B/generated-sources/r" -F "$B/resources.ap_"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_custom_package=com.lanralia.leopold_flutter
PROPS
# copy-dependencies never removes an old version: start from an empty folder next time.
rm -rf "$B/aar"
