#!/usr/bin/env bash
# Run by Maven in `initialize`: puts the AndroidX/Compose AARs on the class paths, links the app's
# resources with theirs through aapt (R classes of the libraries, resources.ap_ for Robolectric).
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# 1. AARs: classes.jar (with META-INF, for Kotlin's module files) into target/classes for the
#    app's own libraries, into target/test-classes for the test libraries.
mkdir -p "$T/aar" "$T/classes" "$T/test-classes"
for aar in "$T"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    dest="$T/test-classes"; [ -f "$T/aars/main/$name.aar" ] && dest="$T/classes"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$dest" -x 'META-INF/MANIFEST.MF'
    touch "$dir/.done"
  fi
done

# 2. Resources. aapt 1 reads neither `<id name=".."/>` nor core's android:lStar attribute, so it
#    gets edited copies of the libraries' values.
res_args=(-S src/main/res)
packages=()
for dir in "$T"/aar/*/; do
  name=$(basename "$dir")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    copy="$T/aar-res/$name"
    if [ ! -d "$copy" ]; then
      mkdir -p "$copy"; cp -r "$dir/res/." "$copy/"
      find "$copy" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>##g' {} +
    fi
    res_args+=(-S "$copy")
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# The app's own R.java is committed (its ids pinned by res/values/public.xml).
rm -f "$T/generated-sources/r/com/telrazo/smartgauge/R.java"

# 3. Robolectric finds the resources through this file on the test class path.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.telrazo.smartgauge
android_merged_assets=$PWD/src/main/assets
PROPS

