#!/bin/bash
# Builds the resource table with Debian's aapt: the app's res/ first, then each AAR's res/ as overlays.
# Writes target/resources.ap_, the library R classes, and Robolectric's test_config.properties.
set -e
root=$(cd "$(dirname "$0")/.." && pwd)
aars=$root/build/aars/target/aars
out=$1
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/r-src" "$out/compat" "$out/test-classes/com/android/tools"
# Framework names newer than API 29 that AAR resources refer to, with their API-35 ids.
cat > "$out/compat/AndroidManifest.xml" <<'X'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
X
mkdir -p "$out/compat/res/values"
cp "$root/build/framework-compat.xml" "$out/compat/res/values/public.xml"
aapt package -f -x -M "$out/compat/AndroidManifest.xml" -S "$out/compat/res" -I "$fw" -F "$out/compat.apk" >/dev/null 2> >(grep -v "ResourceType W" >&2)
res=(-S "$root/src/main/res"); pkgs=()
for d in "$aars"/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
rm -rf "$out/r-src"; mkdir -p "$out/r-src"
# Robolectric reads its resources and manifest from here; the test manifest adds the compose test activity.
# It is also the manifest packaged into resources.ap_, because Robolectric registers the activities
# from the packaged (binary) manifest.
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n    </application>#' \
  "$root/src/main/AndroidManifest.xml" > "$out/test-manifest.xml"
mkdir -p "$out/test-manifest"; cp "$out/test-manifest.xml" "$out/test-manifest/AndroidManifest.xml"
aapt package -f --auto-add-overlay --no-version-vectors -M "$out/test-manifest/AndroidManifest.xml" "${res[@]}" \
  -I "$fw" -I "$out/compat.apk" -m -J "$out/r-src" --extra-packages "$extra" -F "$out/resources.ap_" \
  2> >(grep -v "ResourceType W" >&2)
# the first commit's R.java stays: drop aapt's copy of the app's R
rm -f "$out/r-src/com/beans/music/R.java"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<X
android_merged_manifest=$out/test-manifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.beans.music
X
