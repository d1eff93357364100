#!/usr/bin/env bash
# Runs Debian's aapt over the app's resources and every unpacked AAR's resources: R.java for the app,
# for com.brararel.savemoney and for each library package, and target/resources.ap_ for Robolectric.
set -euo pipefail
app=$1; aars=$2; target=$3
mkdir -p "$target/generated-sources/r" "$target/assets"
args=(); pkgs=com.brararel.savemoney
for d in "$aars"/*/; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=":$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
  fi
done
aapt package -f -m --auto-add-overlay -M "$app/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -A "$target/assets" \
  -S "$app/src/main/res" "${args[@]}" -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" --extra-packages "$pkgs"
