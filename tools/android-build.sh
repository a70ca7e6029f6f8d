#!/usr/bin/env bash
# Does for Maven what Android's Gradle plugin does before javac: unpacks the AARs that maven-dependency-plugin copied
# to target/aar (first mapping the android.support references of old ones to androidx with jetifier, tools/Jetify.java),
# puts their classes (classes.jar, libs/*.jar) into target/classes, and runs Debian's aapt once to make
# R.java for the app and every AAR with resources (target/generated-sources/r) and the binary resource package
# target/resources.ap_ that Robolectric loads. Usage: tools/android-build.sh <project dir>
set -euo pipefail
base=$(cd "$1" && pwd)
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/generated-sources/r"
overlays=()
packages=()
for aar in "$target"/aar/*/*.aar; do
    dir=${aar%.aar}
    unzip -p "$aar" classes.jar > "$aar.classes"
    if unzip -p "$aar.classes" | grep -ac 'android/support/v7/' > /dev/null; then
        java -cp "$target/jetifier/*" "$base/tools/Jetify.java" "$aar" "$aar.jetified" && mv "$aar.jetified" "$aar"
    fi
    rm -f "$aar.classes"
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
    # aapt (v1) reads an older resource syntax than the AARs were built for
    find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -pi -e '
        s/<id name=/<item type="id" name=/g; s/<\/id>/<\/item>/g;
        s/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/g;
        s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g;
        s/<attr format="[^"]*" (name="android:[^"]*")/<attr $1/g' {} +
    find "$dir/res" -name '*.xml' -not -path '*/values*' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
    overlays+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${overlays[@]}" \
    -I "$framework" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" 2>&1 | { grep -v 'nothing matches overlay' || true; }
