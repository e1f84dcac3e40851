#!/usr/bin/env bash
# Compiles Android resources with Debian's aapt (v1) for the Robolectric tests:
#   - resources.ap_ (binary resources) from src/main/res + every AAR's res/
#   - R.java for every AAR package (ids consistent with resources.ap_)
#   - checks that the committed com/drabefen/app/R.java matches aapt's ids
#   - com/android/tools/test_config.properties for Robolectric
# Usage: android-res.sh <basedir> <build dir>
set -euo pipefail
BASE=$1; T=$2
APP_PKG=com.drabefen.app
FW=/usr/share/android-framework-res/framework-res.apk
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW not found: apt-get install -y android-framework-res" >&2; exit 1; }
OUT=$T/android
AARS=$T/aar/x
command -v unzip >/dev/null || { echo "unzip not found: apt-get install -y unzip" >&2; exit 1; }

# Unpack every AAR (copied by maven-dependency-plugin into aar/all; compile-scope ones also in aar/main).
# classes.jar (+ libs/*.jar) of main AARs go to target/classes, of test-only AARs to target/test-classes.
mkdir -p "$AARS" "$T/classes" "$T/test-classes"
for f in "$T"/aar/all/*.aar; do
  n=$(basename "$f" .aar); d=$AARS/$n
  [ -f "$d/.stamp" ] && [ "$d/.stamp" -nt "$f" ] && continue
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  if [ -f "$T/aar/main/$n.aar" ]; then dest=$T/classes; else dest=$T/test-classes; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$dest"
  done
  rm -f "$dest/META-INF/MANIFEST.MF"
  # aapt v1 does not know aapt2's <id name="x"/> shorthand
  [ -d "$d/res" ] && find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
  touch "$d/.stamp"
done
GEN=$OUT/gen
SRC_OUT=$T/generated-sources/aapt
rm -rf "$GEN" "$SRC_OUT"; mkdir -p "$OUT" "$GEN" "$SRC_OUT"

res_args=(-S "$BASE/src/main/res")
pkgs=()
for d in "$AARS"/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
  if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && pkgs+=("$p")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

# Manifest Robolectric sees: the app's, plus the activity that ui-test-manifest contributes (createComposeRule()).
MERGED=$OUT/AndroidManifest.xml
if ls -d "$AARS"/ui-test-manifest-* >/dev/null 2>&1; then
  sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n    </application>#' \
    "$BASE/src/main/AndroidManifest.xml" > "$MERGED"
else
  cp "$BASE/src/main/AndroidManifest.xml" "$MERGED"
fi

# Debian's framework-res.apk is API 29; androidx (core >= 1.6) references android:lStar (API 31) and
# the manifest android:dataExtractionRules (API 31).
# Build a tiny extra "android" package (aapt -x => package id 0x01) that declares the missing
# framework attrs at their real SDK ids, and pass it as a second -I.
EXT=$OUT/framework-ext
mkdir -p "$EXT/res/values"
printf '%s\n' '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$EXT/AndroidManifest.xml"
cat > "$EXT/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
  <attr name="dataExtractionRules" format="reference"/>
  <public type="attr" name="dataExtractionRules" id="0x0101063e"/>
</resources>
XML
"$AAPT" package -f -x -M "$EXT/AndroidManifest.xml" -S "$EXT/res" -F "$OUT/framework-ext.apk"

"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MERGED" -I "$FW" -I "$OUT/framework-ext.apk" "${res_args[@]}" \
  -J "$GEN" --extra-packages "$extra" \
  --output-text-symbols "$OUT" \
  -F "$OUT/resources.ap_" \
  2> >(grep -v -e 'is beyond type entryCount' -e 'entry count inconsistent' >&2)

# The committed R.java must agree with what aapt assigned (public.xml pins the ids).
APP_R_DIR=$GEN/${APP_PKG//.//}
check_committed_r() {
  local committed=$BASE/src/main/java/${APP_PKG//.//}/R.java bad=0 cls name val got
  while read -r cls name val; do
    got=$(awk -v c="$cls" -v n="$name" '$1=="int" && $2==c && $3==n {print $4}' "$OUT/R.txt")
    [ -n "$got" ] && got=$((got))
    if [ "$got" != "$val" ]; then echo "R.java mismatch: R.$cls.$name committed=$val aapt=${got:-missing}" >&2; bad=1; fi
  done < <(awk '/static final class/ {c=$5} /public static int/ {gsub(/[=;]/," "); print c, $4, $5}' "$committed")
  return $bad
}
check_committed_r
rm -rf "$APP_R_DIR"      # keep the committed R.java, drop aapt's copy
cp -r "$GEN"/. "$SRC_OUT"/

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MERGED
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
PROPS
