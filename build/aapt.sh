#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (their classes onto the class paths, their res/ to aapt)
# and runs Debian's aapt once: R classes for the app's packages and every AAR package, and the
# compiled resources (app.ap_) that Robolectric loads.
set -euo pipefail
T=$1; FRAMEWORK=$2; RES=$3; ROOT=$(cd "$(dirname "$0")/.." && pwd)
unpack() {   # $1 folder of .aar files, $2 where their classes go
  local aar name dir
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar); dir=$T/aar/$name
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
      for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$j" ] && (cd "$2" && jar xf "$j")
      done
      # aapt v1 knows no <id name="x"/> shorthand
      [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -path '*values*' \
        -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
    echo "$dir"
  done
}
mapfile -t MAIN < <(unpack "$T/aars" "$T/classes")
unpack "$T/test-aars" "$T/test-aar-classes" > /dev/null
args=(); pkgs=com.melsalix.nviewer
for dir in "${MAIN[@]}"; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then args+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
done
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$ROOT/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
  -S "$RES" "${args[@]}" --extra-packages "$pkgs" \
  -J "$T/generated-sources/r" -F "$T/app.ap_"
