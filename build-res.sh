#!/bin/bash
# Build step called by Maven (pom.xml): Maven resolves AARs but puts none on a class path.
# Unzips each AAR's classes.jar into target/classes (test-only AARs into target/test-classes),
# links the app's resources with the libraries' through Debian's aapt, writes the libraries'
# R classes (the app keeps its own R.java), and tells Robolectric where the resources are.
set -euo pipefail
T=$1; cd "$T/.."
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/res-out"
RES=(); PKGS=()
for aar in "$T"/aars/all/*.aar; do
  name=$(basename "$aar" .aar); dir="$T/aars/x/$name"
  rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
  out="$T/test-classes"; [ -e "$T/aars/main/$name.aar" ] && out="$T/classes"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
  # core's resources need attributes newer than Debian's framework-res.apk; the app uses none.
  if [ -e "$T/aars/main/$name.aar" ] && [ -d "$dir/res" ] && [[ $name != core-1* ]]; then
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    RES+=(-S "$dir/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -I "$FW" -F "$T/res-out/resources.ap_" -m -J "$T/generated-sources/r" --extra-packages "$EXTRA"
rm -f "$T/generated-sources/r/com/obrinia/app/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/res-out/resources.ap_
android_custom_package=com.obrinia.app
PROPS
