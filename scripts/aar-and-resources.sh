#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes into
# target/classes, and runs aapt once for the app and every library: R classes
# into target/generated-sources/r (the app's also as com.obnomex.R, which the
# reader code imports), the resource table into target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
mkdir -p "$target/classes" "$target/generated-sources/r"
res_args=() packages=()
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    [ -f "$dir/classes.jar" ] && (cd "$target/classes" && jar xf "$dir/classes.jar")
  fi
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
packages+=(com.obnomex)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  ${extra:+--extra-packages "$extra"}
