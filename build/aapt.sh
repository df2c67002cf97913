#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto the class path in target/classes), then compiles res/
# with their resources into target/resources.ap_ and the R classes.
set -euo pipefail
t=target; res=(); pkgs=()
for a in "$t"/aar/*.aar; do
  d="$t/aar/$(basename "$a" .aar)"
  unzip -qo "$a" -d "$d"
  # the app's own GoBackend (stubs/) replaces the tunnel library's
  x=(); [[ "$a" == */tunnel-*.aar ]] && x=(-x 'com/wireguard/android/backend/GoBackend*')
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes" "${x[@]}"
  # aapt reads <item type="id"> where newer AARs write the short <id> form
  [ -d "$d/res" ] && { find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' {} +; res+=(-S "$d/res"); }
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1); [ -n "$p" ] && pkgs+=("$p")
done
mkdir -p "$t/generated-sources/r"
pk=$(IFS=:; echo "de.blinkt.openvpn:com.wireguard.android:${pkgs[*]}")
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --extra-packages "$pk" -F "$t/resources.ap_"
mkdir -p "$t/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=de.blinkt.openvpn\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
