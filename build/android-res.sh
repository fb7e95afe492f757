#!/usr/bin/env bash
# Unzips the AARs that maven-dependency-plugin copied, puts their classes on the class path and
# makes the R classes and resources.ap_ with Debian's aapt (v1).
set -euo pipefail
B="$1"                         # the build directory
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$B/classes" "$B/test-classes" "$B/generated-sources/r"
res_args=()
packages="com.wellebex.webgmu:com.wellebex.imageacquisition"
for aar in "$B"/aars/*.aar; do
    name="$(basename "$aar" .aar)"
    dir="$B/aar/$name"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        target="$B/classes"
        [ "$name" = monitor ] && target="$B/test-classes"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target" -x 'META-INF/*'
        values="$dir/res/values/values.xml"
        if [ -f "$values" ]; then
            sed -i -E 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\/>/d' "$values"
        fi
        touch "$dir"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
        packages="$packages:$pkg"
    fi
done
rm -rf "$B/generated-sources/r"; mkdir -p "$B/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" \
    "${res_args[@]}" -I "$FRAMEWORK" -J "$B/generated-sources/r" -F "$B/resources.ap_" \
    --extra-packages "$packages"
# the assets go into resources.ap_ with their folder entries: Robolectric reads the app's assets there
jar uf0M "$B/resources.ap_" -C "$ROOT/src/main" assets
