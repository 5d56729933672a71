#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class path
# (target/classes), and links the app's and the libraries' resources with aapt2 into
# target/app.ap_ and R sources, then points Robolectric at them.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
t=$root/target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-x" "$t/flat" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/flat" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"

pkgs=()
flats=()
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  x=$t/aar-x/$name
  unzip -q -o "$aar" -d "$x"
  [ -f "$x/classes.jar" ] && unzip -q -o "$x/classes.jar" -d "$t/classes"
  for jar in "$x"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$t/classes"; done
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    find "$x/res" -maxdepth 1 -type d -regex '.*-v\(3[1-9]\|[4-9][0-9]\)' -exec rm -rf {} +
    aapt2 compile --dir "$x/res" -o "$t/flat/$name.zip"
    flats+=(-R "$t/flat/$name.zip")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done

# androidx.core reads android:attr/lStar (API 31), which the API 29 framework lacks.
compat=$t/android-compat
mkdir -p "$compat/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$compat/AndroidManifest.xml"
cat > "$compat/res/values/public.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -x -f -M "$compat/AndroidManifest.xml" -S "$compat/res" -F "$t/android-compat.apk"

aapt2 compile --dir src/main/res -o "$t/flat/app-res.zip"
aapt2 link -I "$fw" -I "$t/android-compat.apk" --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  "${flats[@]}" -R "$t/flat/app-res.zip" -o "$t/app.ap_" --java "$t/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/app.ap_
android_custom_package=com.alnetra.app
PROPS
