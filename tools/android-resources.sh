#!/usr/bin/env bash
# Android resource step of the Maven build (exec-maven-plugin, phase generate-sources).
# Needs Debian's packages: apt-get install -y aapt android-framework-res unzip
#   (package "aapt" 1:10.0.0+r36 ships both /usr/bin/aapt and /usr/bin/aapt2, on amd64 and arm64)
#
# In:  target/aar-main.txt, target/aar-test.txt  (AAR paths in Maven's order, from dependency:build-classpath)
#      src/main/AndroidManifest.xml, src/main/res, stubs/res, src/main/assets (optional), the hand-kept R.java
#      files (KEPT_R), tools/framework-ext/ (framework attrs newer than API 29, e.g. android:lStar)
# Out: target/classes, target/test-classes      classes of the main / test-only AARs
#      target/generated-sources/aapt/           R.java of every AAR package but the hand-kept ones
#      target/android/resources.ap_             linked resources (resources.arsc, res/, manifest)
#      target/test-classes/com/android/tools/test_config.properties   read by Robolectric
# AAPT=aapt2 (default) pins every id of KEPT_R. AAPT=aapt (aapt 1) aborts with "First type is not
# attr!" unless attr is type 0x01, so it cannot pin the anim (0x01) and attr (0x03) ids: left out.
set -euo pipefail
cd "${1:-.}"
AAPT=${AAPT:-aapt2}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
KEPT_R="src/main/java/pl/bralavel/events/R.java src/main/java/dev/fenlario/core/R.java
        src/main/java/dev/fenlario/navigation/R.java src/main/java/androidx/viewpager/R.java"
T=target/android
GEN=target/generated-sources/aapt
rm -rf "$T" "$GEN"
mkdir -p "$T/aar" "$T/flat" "$T/pins/values" "$T/r" "$GEN" target/classes target/test-classes/com/android/tools

# 1. Unpack the AARs; their classes go to target/classes (main) or target/test-classes (test-only).
list() { tr ':' '\n' < "$1" | grep '\.aar$' || true; }
mapfile -t MAIN < <(list target/aar-main.txt)
mapfile -t TEST < <(list target/aar-test.txt | grep -vxF -f <(list target/aar-main.txt) || true)
unpack() { # aar, classes-dir
  local d="$T/aar/$(basename "$1" .aar)"
  unzip -q -o "$1" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do   # META-INF kept: *.kotlin_module lists top-level functions
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi
  done
  # aapt 1 knows no <id name=".."/> (aapt2 shorthand used by newer AARs)
  if [ -d "$d/res" ]; then find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +; fi
  echo "$d"
}
RES=(); PKGS=()
KEPT_PKGS=$(for f in $KEPT_R; do sed -n 's/^package \(.*\);/\1/p' "$f"; done)
for a in "${MAIN[@]}"; do
  d=$(unpack "$a" target/classes)
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then RES+=("$d/res"); fi
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  # an R class for each AAR that has symbols, but never one for a package whose R.java is kept by hand
  if [ -s "$d/R.txt" ] && ! grep -qxF "$pkg" <<<"$KEPT_PKGS"; then PKGS+=("$pkg"); fi
done
for a in "${TEST[@]}"; do unpack "$a" target/test-classes >/dev/null; done

# 2. Pin every id of the hand-kept R classes (pins.xml: <public> lines + <item type="id"> lines).
#    aapt2: --stable-ids (a <public> would make aapt2 move all other attrs to a type "^attr-private");
#    aapt 1: public.xml, as the first -S, without the anim and attr pins (see above).
APP_PKG=$(grep -o 'package="[^"]*"' src/main/AndroidManifest.xml | head -1 | cut -d'"' -f2)
awk -f tools/r2public.awk $KEPT_R > "$T/pins.xml"
if [ "$AAPT" = aapt2 ]; then
  grep -v '<public ' "$T/pins.xml" > "$T/pins/values/ids.xml"
  awk -F'"' -v p="$APP_PKG" '/<public /{print p ":" $2 "/" $4 " = " $6}' "$T/pins.xml" > "$T/stable-ids.txt"
else
  grep -v -E '<public type="(anim|attr)"' "$T/pins.xml" > "$T/pins/values/public.xml"
fi

# 3. Framework attrs newer than framework-res.apk (API 29), at their API 35 ids: a second
#    package "android" (id 0x01) built by aapt 1 -x and passed as a second -I.
aapt package -f -x -M tools/framework-ext/AndroidManifest.xml -S tools/framework-ext/res -F "$T/framework-ext.apk"

# 4. Link. Priority: pins > src/main/res > stubs/res > AARs in Maven's classpath order.
ASSETS=(); if [ -d src/main/assets ]; then ASSETS=(-A src/main/assets); fi
APP_RES=(); for r in src/main/res stubs/res; do if [ -d "$r" ]; then APP_RES+=("$r"); fi; done
COMMON=(--auto-add-overlay --no-version-vectors
        -I "$FRAMEWORK" -I "$T/framework-ext.apk" --extra-packages "$(IFS=:; echo "${PKGS[*]}")")
if [ "$AAPT" = aapt2 ]; then
  OVERLAYS=(); i=0
  for r in "$T/pins" "${APP_RES[@]}" "${RES[@]}"; do   # aapt2: the last -R wins, so reverse
    i=$((i + 1)); aapt2 compile --dir "$r" -o "$T/flat/$i.zip"; OVERLAYS=(-R "$T/flat/$i.zip" "${OVERLAYS[@]}")
  done
  aapt2 link -o "$T/resources.ap_" --manifest src/main/AndroidManifest.xml --java "$T/r" \
    --stable-ids "$T/stable-ids.txt" \
    "${COMMON[@]}" "${ASSETS[@]}" "${OVERLAYS[@]}"
else
  S=(); for r in "$T/pins" "${APP_RES[@]}" "${RES[@]}"; do S+=(-S "$r"); done  # aapt: the first -S wins
  aapt package -f -m -M src/main/AndroidManifest.xml -F "$T/resources.ap_" -J "$T/r" \
    "${COMMON[@]}" "${ASSETS[@]}" "${S[@]}"
fi

# 5. Keep the generated R classes of the AAR packages only (the app's own R.java is hand-kept).
for p in "${PKGS[@]}"; do
  mkdir -p "$GEN/${p//.//}"; mv "$T/r/${p//.//}/R.java" "$GEN/${p//.//}/R.java"
done
for f in $KEPT_R; do if [ -e "$GEN/${f#src/main/java/}" ]; then echo "generated R clashes with $f" >&2; exit 1; fi; done

# 6. Tell Robolectric (binary resources) where the manifest and the resource APK are.
cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP_PKG
EOF
echo "android-resources ($AAPT): ${#MAIN[@]} main AARs, ${#PKGS[@]} R classes, ${#TEST[@]} test-only AARs"
