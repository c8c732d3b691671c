#!/usr/bin/env bash
# Unpacks the support-library AARs, puts their classes in the output directory and makes R with aapt.
# Usage: android.sh <build directory> <classes directory> <framework-res.apk>
set -e
t=$1 classes=$2 framework=$3
mkdir -p "$t/aars" "$t/generated-sources/r" "$classes"
res=() pkgs=""
for f in "$t"/aar-files/*.aar; do
    d="$t/aars/$(basename "$f" .aar)"
    if [ ! -d "$d" ]; then
        mkdir -p "$d" && (cd "$d" && unzip -q -o "$f" && { [ ! -f classes.jar ] || (cd "$classes" && unzip -q -o "$d/classes.jar"); })
    fi
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
aapt package -f -m -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets --auto-add-overlay --extra-packages "${pkgs#:}" -I "$framework" -F "$t/rita.ap_"
