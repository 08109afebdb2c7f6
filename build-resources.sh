#!/usr/bin/env bash
# The Android build's resource step, run by Maven before compiling: Debian's aapt makes R (for the
# app and for every library package), the resource package and BuildConfig; each AAR's classes go
# to target/classes (the tests' to target/test-classes), and Robolectric is pointed at the manifest,
# the resource package and the assets.
set -euo pipefail
cd "$(dirname "$0")"
top=$PWD target=$PWD/target
manifest=$top/src/main/AndroidManifest.xml
package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)
gen=$target/generated-sources/aapt assets=$target/assets
mkdir -p "$gen" "$assets" "$target/classes" "$target/test-classes/com/android/tools"

res=() packages=()
for file in "$target"/aar/*.aar; do
  aar=${file%.aar}
  rm -rf "$aar" && unzip -qo "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes"
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
  [ -d "$aar/assets" ] && cp -r "$aar/assets/." "$assets/"
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
for file in "$target"/aar-test/*.aar; do
  unzip -p "$file" classes.jar > "$target/aar-test/classes.jar" && unzip -qo "$target/aar-test/classes.jar" -d "$target/test-classes"
done
extra=$(printf '%s\n' "${packages[@]}" | grep -vx "$package" | sort -u | paste -sd:)

aapt package -f -m --auto-add-overlay --non-constant-id -M "$manifest" -S "$top/src/main/res" "${res[@]}" \
  -A "$assets" -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/app.ap_" \
  --extra-packages "$extra"

mkdir -p "$gen/${package//.//}"
cat > "$gen/${package//.//}/BuildConfig.java" <<EOF
package $package;

public final class BuildConfig {
  public static final String APPLICATION_ID = "$package";
}
EOF

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_merged_assets=$assets
android_resource_apk=$target/app.ap_
android_custom_package=$package
EOF
