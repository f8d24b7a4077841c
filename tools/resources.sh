#!/usr/bin/env bash
# Run by Maven (pom.xml) before compiling: unpacks the AARs that Maven copied to target/aars, puts
# their classes in target/classes, and links the app's and their resources with Debian's aapt into
# target/forged.ap_ (Robolectric loads it) and the libraries' R.java files in target/gen.
set -euo pipefail
t=target
rm -rf $t/aar $t/gen && mkdir -p $t/aar $t/gen $t/classes
res=() pkgs=()
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  [ -d "$d/res" ] || continue
  # Old aapt refuses <id name="x"/> in values: the same id as an item.
  sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' "$d"/res/values*/*.xml 2>/dev/null || true
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/gen \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/forged.ap_
# The app compiles its own R.java: each id it holds must be the one aapt gave.
gen=$t/gen/com/calmetor/app/R.java
grep -o '[A-Za-z_]* = 0x[0-9a-f]*' src/main/java/com/calmetor/app/R.java | tr -d ' ' | while read -r id; do
  grep -q "int $id;" $gen || { echo "R.java: $id differs from aapt's" >&2; exit 1; }
done
rm $gen
