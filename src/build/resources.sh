#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs it copied to target/aar, puts their classes in
# target/classes, and has Debian's aapt build the resource apk that Robolectric loads and the R
# classes of Capacitor and of every AAR.
set -euo pipefail
t=target cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res) pkgs=com.getcapacitor.android
for aar in $t/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"; unzip -qo "$aar" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $t/classes
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  [ -d "$d/res" ] || continue
  # Debian's aapt knows API 29: it lacks android:lStar and reads no <id name=".."/> tag.
  find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -e '/android:lStar/d' \
    -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
  res+=(-S "$d/res")
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay --extra-packages $pkgs -M src/main/AndroidManifest.xml "${res[@]}" \
  -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/app.apk
# src/main/java holds the app's own R.
rm $t/generated-sources/r/com/jallalix/app/R.java
