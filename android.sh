#!/usr/bin/env bash
# Does for the Maven build what Android's build does with the app's AARs (copied to target/aar):
# merges their classes into the app's, and compiles the app's and their resources with aapt into
# the resource apk and the libraries' R classes that Robolectric loads. $1 is the android-all jar.
set -euo pipefail
shopt -s nullglob
t=target
rm -rf "$t/aar-res" "$t/gen"
mkdir -p "$t/classes" "$t/gen" "$t/android" "$t/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$t"/aar/*.aar; do
  d=$t/aar-res/$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -qqo "$aar" -d "$d" -x 'jni/*' 'prefab/*' 2>/dev/null
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    unzip -qqo "$jar" -d "$t/classes" -x 'META-INF/*' 2>/dev/null
  done
  if [ -d "$d/res" ]; then
    # aapt v1 does not know the <id name=.../> shorthand.
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
# aapt cannot read android-all itself (Zip64): it gets the framework's resource table alone.
unzip -qo "$1" resources.arsc AndroidManifest.xml -d "$t/android"
(cd "$t/android" && zip -q ../android.zip resources.arsc AndroidManifest.xml)
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I "$t/android.zip" \
  -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/res.apk" -m -J "$t/gen"
# The app's own R is the committed one.
rm "$t/gen/com/valnoto/R.java"
find "$t/gen" -name R.java -print0 | xargs -0 javac -nowarn -d "$t/classes"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$t/res.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.valnoto
EOF
