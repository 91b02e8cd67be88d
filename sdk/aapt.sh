#!/usr/bin/env bash
# Links the SDK's resources with the Android libraries' resources (Debian's aapt v1 against API 29's
# framework-res), writing the R classes, the resource apk and Robolectric's test_config.properties.
# Usage: aapt.sh ROOT TARGET
set -euo pipefail
root=$1 target=$2
aars=$root/android-libs/target/aars
manifest=$root/001_com/src/main/AndroidManifest.xml
work=$target/aapt
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

args=()
for res in "$root"/0*/src/main/res; do
  [ -d "$res" ] && args+=(-S "$res")
done
# The project's own R packages, then each library's.
packages=com.telverix.hydra.inapp:com.telverix.hydra.inbox.ui:com.telverix.hydra.gamification.ui:com.telverix.hydra.richnotification
for aar in "$aars"/*/; do
  name=$(basename "$aar")
  pkg=$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  packages=$packages:$pkg
  [ -d "$aar/res" ] || continue
  # aapt v1 reads none of these aapt2 forms: rewrite them on a copy.
  cp -r "$aar/res" "$work/$name"
  find "$work/$name" -path '*/values*/*.xml' -exec sed -i \
    -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
    -e '/<macro /d' \
    -e 's#<attr format="[^"]*" name="android:\([^"]*\)"#<attr name="android:\1"#g' \
    -e 's#<attr name="android:\([^"]*\)" format="[^"]*"#<attr name="android:\1"#g' {} +
  find "$work/$name" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  args+=(-S "$work/$name")
done

aapt package -f -m --auto-add-overlay -M "$manifest" \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${args[@]}" --extra-packages "$packages" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$manifest
android_custom_package=$(grep -o 'package="[^"]*"' "$manifest" | head -1 | cut -d'"' -f2)
PROPS
