#!/usr/bin/env bash
# One resource table from the app's res and every unpacked AAR's res, plus R.java for the app and each library.
#   aapt-package.sh MANIFEST APP_RES_DIR AARS_DIR R_JAVA_OUT_DIR RESOURCE_APK_OUT
# Needs Debian's aapt and android-framework-res (installed here when run as root).
set -euo pipefail
manifest=$1; app_res=$2; aars=$3; gen=$4; apk=$5
framework=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null 2>&1 || [ ! -f "$framework" ]; then
  if [ "$(id -u)" = 0 ]; then
    export DEBIAN_FRONTEND=noninteractive
    apt-get install -y -q aapt android-framework-res >/dev/null 2>&1 ||
      { apt-get update -q >/dev/null && apt-get install -y -q aapt android-framework-res >/dev/null; }
  else
    echo "aapt-package: run 'apt-get install -y aapt android-framework-res' as root" >&2; exit 1
  fi
fi
res_args=(-S "$app_res")
pkgs=()
for d in "$aars"/*/; do
  d=${d%/}
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
  fi
done
rm -rf "$gen"; mkdir -p "$gen" "$(dirname "$apk")"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$manifest" "${res_args[@]}" \
  -I "$framework" -J "$gen" -F "$apk" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
