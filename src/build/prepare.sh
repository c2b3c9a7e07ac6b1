#!/usr/bin/env bash
# Expands the AARs that Maven copied to target/aar: their classes go onto the classpath, their res to
# aapt, which makes R and the resource apk that Robolectric loads (com/android/tools/test_config.properties).
set -euo pipefail
top=$(pwd)
t=$top/target
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() pkgs=()
for aar in "$t"/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  [ -d "$d" ] || { mkdir -p "$d" && (cd "$d" && jar xf "$aar"); }
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$t/classes" && jar xf "$j"); done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -f "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
rm -rf "$t/classes/META-INF"
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_custom_package=com.zenrano.radiogandharvagana
PROPS
