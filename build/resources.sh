#!/usr/bin/env bash
# Resource pipeline, run by Maven in generate-sources: unpacks the AARs that target/aar holds (their classes onto the
# class path, their res/ for aapt2), compiles and links all resources with Debian's aapt2 against framework-res.apk,
# and writes the R classes, the resource APK and the test_config.properties that Robolectric reads.
set -euo pipefail
T=$(realpath -m "${1:-target}")
cd "$(dirname "$0")/.."
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/r
RES=$T/res
mkdir -p "$RES" "$T/classes" "$T/test-classes/com/android/tools"

# Unpacks one AAR: classes.jar into the given class folder, res/ compiled once into $RES/<name>.zip.
unpack() {
  local aar=$1 classes=$2 name dir
  name=$(basename "$aar" .aar)
  dir=$T/aar/x/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
  fi
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -x 'module-info.class' 'META-INF/*' -d "$classes" 2>/dev/null || true
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [ ! -f "$RES/$name.zip" ]; then
    aapt2 compile --dir "$dir/res" -o "$RES/$name.zip"
  fi
  return 0
}

packages=(com.talrivel.video.core com.utils)
libs=()
for aar in $T/aar/main/*.aar; do
  unpack "$aar" "$T/classes"
  name=$(basename "$aar" .aar)
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T/aar/x/$name/AndroidManifest.xml" | head -n1)
  # androidx.cardview.R is the first commit's own file, with fixed ids.
  [ -n "$pkg" ] && [ "$pkg" != androidx.cardview ] && packages+=("$pkg")
  [ -f "$RES/$name.zip" ] && libs+=(-R "$RES/$name.zip")
done
for aar in $T/aar/test/*.aar; do
  unpack "$aar" "$T/test-classes"
done

# The ids of androidx/cardview/R.java, pinned so that aapt2 gives exactly those numbers.
awk '/static final class/ { type = $5 }
     type == "styleable" { next }
     /public static final int [A-Za-z_]+ = [0-9]+;/ {
       name = $5; if (type == "style") gsub("_", ".", name)
       printf "com.talrivel.video:%s/%s = 0x%08x\n", type, name, $7 }' \
  src/main/java/androidx/cardview/R.java > $RES/stable-ids.txt

rm -f $RES/app.zip
if [ -d src/main/res ]; then
  aapt2 compile --dir src/main/res -o $RES/app.zip
fi
rm -rf "$GEN"; mkdir -p "$GEN"
aapt2 link -o $T/app.ap_ -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml --java "$GEN" \
  --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" "${libs[@]}" \
  $( [ -f $RES/app.zip ] && echo -R $RES/app.zip ) --stable-ids $RES/stable-ids.txt

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.talrivel.video
EOF
