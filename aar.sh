#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into TARGET/aar: their classes go on the
# class path (the app's libraries into TARGET/classes, the tests' into TARGET/test-classes) and
# each non-empty res/ goes to aapt, which writes R for the app and every library and the
# resource apk that Robolectric reads.
set -euo pipefail
shopt -s nullglob
target=$1
base=$(cd "$(dirname "$0")" && pwd)
res=()
pacchetti=()
for tipo in main test; do
    classi=$target/classes
    [ "$tipo" = test ] && classi=$target/test-classes
    mkdir -p "$classi"
    for aar in "$target"/aar/$tipo/*.aar; do
        dir=${aar%.aar}
        rm -rf "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            unzip -q -o "$jar" -d "$classi"
        done
        if [ "$tipo" = main ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
            res+=(-S "$dir/res")
            pacchetti+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pacchetti[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
