#!/bin/sh
# Build step for the AARs and resources: each AAR's classes.jar is unpacked into the classes, and
# aapt makes R for com.qiyukf.unicorn and for every AAR's own package from all the resources,
# plus the resource apk and the manifest, with ${applicationId} filled in as a host app's build
# would, that Robolectric reads.
# Usage: resources.sh AAR_DIR CLASSES_DIR R_DIR RESOURCE_APK
set -e
aars=$1 classes=$2 rdir=$3 apk=$4
top=$(pwd)
S=""
P=""
mkdir -p "$classes" "$rdir"
for a in "$aars"/*.aar; do
  d="${a%.aar}-x"
  rm -rf "$d" && mkdir "$d"
  (cd "$d" && jar xf "$a")
  if [ -f "$d/classes.jar" ]; then (cd "$classes" && jar xf "$d/classes.jar"); fi
  if [ -d "$d/res" ]; then
    # aapt reads ids only in their long form and knows no android:lStar (API 31)
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"/d' {} +
    S="$S -S $d/res"
  fi
  P="$P:$(sed -n 's/.*package="\([a-zA-Z0-9_.]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
cd "$top"
manifest="$(dirname "$apk")/AndroidManifest.xml"
sed 's/${applicationId}/com.qiyukf.unicorn/g' src/main/AndroidManifest.xml > "$manifest"
aapt package -f -m --auto-add-overlay -M "$manifest" -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J "$rdir" -F "$apk" \
  --custom-package com.qiyukf.unicorn --extra-packages "${P#:}"
