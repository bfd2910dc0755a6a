#!/usr/bin/env bash
# Unpacks the support-library AARs that Maven copied to target/aar-files and makes R with aapt.
# Compile-scope classes go to target/classes, test-scope ones (androidx.test) to target/test-classes.
set -euo pipefail
cd "$(dirname "$0")/.."
rm -rf target/aar target/aar-test target/generated-sources/r
mkdir -p target/aar target/aar-test target/classes target/test-classes target/generated-sources/r
for dir in target/aar-files/*/; do
    scope=$(basename "$dir")
    for f in "$dir"*.aar; do
        [ -f "$f" ] || continue
        name=$(basename "$f" .aar)
        if [ "$scope" = test ]; then out=target/aar-test/$name; classes=target/test-classes
        else out=target/aar/$name; classes=target/classes; fi
        mkdir -p "$out"
        unzip -qo "$f" -d "$out"
        if [ -f "$out/classes.jar" ]; then unzip -qo "$out/classes.jar" -d "$classes" -x 'META-INF/*'; fi
    done
done
packages=$(for m in target/aar/*/AndroidManifest.xml; do
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -n 1
done | sort -u | paste -sd: -)
res=()
for d in target/aar/*/res; do [ -d "$d" ] && res+=(-S "$d"); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/resources.ap_ --extra-packages "$packages"
