#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs (and the apklib) that
# maven-dependency-plugin copied to target/aar, puts their classes on the class path
# (target/classes), and has Debian's aapt make R and the resource package that
# Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
shopt -s nullglob
top=$(cd "$(dirname "$0")/.." && pwd)
t=$top/target
rm -rf "$t/aar-x" "$t/generated-sources/r" "$t/generated-sources/apklib" && mkdir -p "$t/aar-x" "$t/classes" "$t/generated-sources/r" "$t/generated-sources/apklib" "$t/test-classes/com/android/tools"
res=() pkgs=()
for f in "$t"/aar/*.aar "$t"/aar/*.apklib; do
  [ -e "$f" ] || continue
  d=$t/aar-x/$(basename "$f"); mkdir -p "$d"; unzip -qo "$f" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*' || [ $? = 11 ]; fi
  case $f in *.aar) for j in "$d"/libs/*.jar; do if [ -e "$j" ]; then unzip -qo "$j" -d "$t/classes" -x 'META-INF/*' || [ $? = 11 ]; fi; done;; esac
  [ -d "$d/src" ] && cp -r "$d/src/." "$t/generated-sources/apklib/"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# IcsLinearLayout narrows a method that is public in the SDK's LinearLayout and won't compile
# against it; the app uses CirclePageIndicator alone, so the two indicators built on it go too.
rm -f "$t"/generated-sources/apklib/com/viewpagerindicator/{IcsLinearLayout,TabPageIndicator,IconPageIndicator}.java
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res[@]}" \
  -A "$top/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.lorlador.android
P
