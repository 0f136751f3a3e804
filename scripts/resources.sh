#!/usr/bin/env bash
# Run by pom.xml before compiling. Unpacks the AARs (their classes into target/classes), then links
# the app's resources with Capacitor's, local-notifications' and the AARs' in one Debian aapt run:
# the resource APK that Robolectric loads and the library R classes, whose ids must match it.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
cap=node_modules/@capacitor
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=(-S src/main/res -S "$cap/android/capacitor/src/main/res" -S "$cap/local-notifications/android/src/main/res")
pkgs=com.getcapacitor.android:com.capacitorjs.plugins.localnotifications
for a in "$t"/aar/*.aar; do
  d="$t/aar-x/$(basename "$a" .aar)"
  unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$t/classes"; fi
  if [ -d "$d/res" ]; then
    # This aapt takes ids only as <item type="id">.
    { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'
    res+=(-S "$d/res")
  fi
  pkgs+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -A "$cap/android/capacitor/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$t/resources.apk" -m -J "$t/generated-sources/r" --extra-packages "$pkgs"
# The app's own R is src/main/java/app/talmenia/verif/R.java; res/values/public.xml keeps its ids.
rm -f "$t/generated-sources/r/app/talmenia/verif/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$t/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=app.talmenia.verif
PROPS
