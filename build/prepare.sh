#!/bin/bash
# Does what Gradle's Android plugin would: fetches Capacitor's Android library (npm), unpacks the
# AARs that Maven copied to target/aar, and packages the app's resources with theirs through
# Debian's aapt, making the libraries' R classes and Robolectric's test_config.properties.
# Run by Maven (generate-sources) with the Capacitor version as $1.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-aar-classes $T/aar-res $T/generated-sources/r $T/assets

if [ ! -d $T/capacitor/java ]; then
  rm -rf $T/npm && mkdir -p $T/npm $T/capacitor
  (cd $T/npm && npm pack --silent "@capacitor/android@$1" >/dev/null && tar xzf ./*.tgz)
  cp -r $T/npm/package/capacitor/src/main/java $T/npm/package/capacitor/src/main/res $T/capacitor/
  cp -r $T/npm/package/capacitor/src/main/assets $T/capacitor/
fi
cp -r src/main/assets/. $T/capacitor/assets/. $T/assets/

packages=com.getcapacitor.android
resources=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  out=$T/aar-x/$name
  rm -rf "$out" && mkdir -p "$out" && unzip -q -o "$aar" -d "$out"
  # Test-only AARs (Robolectric's androidx.test) go on the test class path alone.
  case $name in monitor-*|espresso-*) dest=$T/test-aar-classes;; *) dest=$T/classes;; esac
  for jar in "$out"/classes.jar "$out"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$dest"
  done
  if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
    # aapt1 rejects <id name="x"/> in values; <item type="id"> means the same.
    find "$out/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    # android:lStar (API 31) is not in Debian's framework resources (API 29): the styleable keeps
    # the library's own lStar attribute, and its android_lStar index is pointed at it below.
    sed -i '/<attr name="android:lStar"\/>/d' "$out"/res/values/values.xml
    resources+=(-S "$out/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)
  fi
done

# Debian's framework resources (API 29) name no microphone or camera service type; Robolectric
# reads the manifest itself, so only aapt's copy leaves them out.
sed 's/|microphone|camera//' src/main/AndroidManifest.xml > $T/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --non-constant-id -M $T/AndroidManifest.xml -I $FRAMEWORK \
  -S src/main/res -S $T/capacitor/res "${resources[@]}" -A $T/assets --extra-packages "$packages" \
  -J $T/generated-sources/r -F $T/resources.ap_
# The committed R.java stays, with ids pinned by res/values/public.xml.
rm -f $T/generated-sources/r/net/obvalor/android/R.java
sed -i 's/public static int ColorStateListItem_lStar = \([0-9]*\);/&\n        public static int ColorStateListItem_android_lStar = \1;/' \
  $T/generated-sources/r/androidx/core/R.java

mkdir -p $T/test-aar-classes/com/android/tools
cat > $T/test-aar-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=net.obvalor.android
EOF
