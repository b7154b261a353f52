#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars: their classes and jars go into target/classes,
# their res beside ours through Debian's aapt into the R classes and target/resources.ap_.
set -euo pipefail
base=$1
target=$2
aars=$target/aars
work=$target/aar
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$gen"
rm -rf "$work"
res_args=()
packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  for jar in "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 does not know the API 31 attribute, nor <id name="x"/> without a type.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e '/<attr name="android:lStar"\/>/d' \
      -e 's/<id name="\([^"]*\)"\/>/<item name="\1" type="id"\/>/g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${res_args[@]}" \
  --extra-packages "$extra" -m -J "$gen" -F "$target/resources.ap_"
# The checked-in R.java keeps the app's fixed ids.
rm -f "$gen/com/pelnenix/player/R.java"
