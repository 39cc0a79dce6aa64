#!/bin/bash
# res.sh AAR_DIR OUT: links src/main's manifest and res with every library's res (Debian's aapt v1)
# into OUT/res.apk, and writes the libraries' R classes to OUT/gen (the app keeps its own R.java).
set -e
AAR_DIR=$1; OUT=$2
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$OUT"; mkdir -p "$OUT/libres" "$OUT/gen" "$OUT/fwstub/res/values"
S=(); PK=()
for d in "$AAR_DIR"/*/; do
  n=$(basename "$d")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$OUT/libres/$n"
    S+=(-S "$OUT/libres/$n")
    PK+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# aapt v1 does not know the <id name="x"/> shorthand of compiled AAR values
grep -rl '<id name=' "$OUT/libres" --include='*.xml' | xargs -r sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g'
# android:lStar (API 31) is missing from the API 29 framework-res: a tiny 'android' package declares it
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$OUT/fwstub/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$OUT/fwstub/res/values/attrs.xml"
aapt package -f -x -M "$OUT/fwstub/AndroidManifest.xml" -S "$OUT/fwstub/res" -I "$FW" -F "$OUT/fwstub.apk" 2>/dev/null
EXTRA=$(IFS=:; echo "${PK[*]}")
aapt package -f -m -J "$OUT/gen" -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" -I "$FW" -I "$OUT/fwstub.apk" \
  --auto-add-overlay --non-constant-id --extra-packages "$EXTRA" -F "$OUT/res.apk" > "$OUT/aapt.log" 2>&1 || { cat "$OUT/aapt.log"; exit 1; }
rm -f "$OUT/gen/com/galvetor/android/R.java"
