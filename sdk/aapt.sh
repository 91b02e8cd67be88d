#!/usr/bin/env bash
# Links the SDK's resources with the Android libraries' resources (Debian's aapt v1 against API 29's
# framework-res), writing the R classes, the resource apk and Robolectric's test_config.properties.
# Usage: aapt.sh ROOT TARGET
set -euo pipefail
root=$1 target=$2
aars=$root/android-libs/target/aars
work=$target/aapt
# The host app's view: the example's manifest with the SDK parts' permissions and components.
manifest=$target/AndroidManifest.xml
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
python3 - "$root/example/src/main/AndroidManifest.xml" "$manifest" "$root"/0*/src/main/AndroidManifest.xml <<'PY'
import re, sys
app, out, parts = open(sys.argv[1]).read(), sys.argv[2], [open(p).read() for p in sys.argv[3:]]
permissions = "".join(m for p in parts for m in re.findall(r"\s*<uses-permission[^>]*/>", p))
components = "".join(m for p in parts for m in re.findall(r"<application[^>]*>(.*?)</application>", p, re.S))
app = re.sub(r"(\s*<application)", lambda m: permissions + "\n" + m.group(1), app, count=1)
open(out, "w").write(app.replace("</application>", components + "</application>", 1))
PY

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
