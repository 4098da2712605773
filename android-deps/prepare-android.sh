#!/usr/bin/env bash
# Usage: prepare-android.sh <app>/src/main   (cwd = this module)
# Run by exec-maven-plugin (generate-sources), after dependency:copy-dependencies put every
# type=aar dependency into target/aars. Does what the Android Gradle plugin would do for unit tests:
#  1. AAR classes.jar (+ libs/*.jar) -> target/classes of this module (app depends on it: compile/kapt/test class path)
#  2. merge app + AAR res, compile with Debian's aapt -> target/android/resources.ap_
#     and R classes for the app package and every AAR package (ids match the table)
#  3. target/classes/com/android/tools/test_config.properties for Robolectric (reaches the app test class path)
set -euo pipefail
B=$(pwd); T=$B/target; W=$T/android
APP=$(cd "$1" && pwd)   # the app module's src/main (AndroidManifest.xml, res/)
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }
rm -rf "$W"; mkdir -p "$W/x" "$W/res" "$W/gen" "$W/assets" "$T/classes" "$T/classes/com/android/tools"

pkgs=(); sargs=(-S "$APP/res")
for aar in "$T"/aars/*.aar; do
  n=$(basename "$aar" .aar); d=$W/x/$n
  unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' 'assets/*' 'AndroidManifest.xml' 'R.txt' -d "$d" 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true; fi
  done
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$W/assets/"; fi
  if [ -s "$d/R.txt" ] || [ -d "$d/res" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
  if [ -d "$d/res" ]; then sargs+=(-S "$d/res"); fi
done

# aapt from Android 10 does not know attributes added after API 29: strip them from library resources.
NEW_ATTRS='lStar|fontVariationSettings__x'
grep -rlE "android:($NEW_ATTRS)" "$W/x" --include='*.xml' | xargs -r sed -i -E \
  -e "s/[[:space:]]android:($NEW_ATTRS)=\"[^\"]*\"//g" -e "s#<attr name=\"android:($NEW_ATTRS)\"[^>]*/>##g" || true

# aapt (v1) has no <id name=".."/> tag (aapt2 syntax): rewrite as <item type="id" .../>
grep -rl '<id name=' "$W/x" --include='*.xml' | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' || true

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx 'de.evdavio.phone' | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$APP/AndroidManifest.xml" \
  "${sargs[@]}" -A "$W/assets" -I "$FW" --min-sdk-version 21 --target-sdk-version 35 \
  -J "$W/gen" --extra-packages "$extra" -F "$W/resources.ap_" > "$W/aapt.log" 2>&1 \
  || { grep -v '^warning' "$W/aapt.log" | head -40 >&2; exit 1; }
# androidx.core reads R.styleable.ColorStateListItem_android_lStar: alias it to the app:lStar index
find "$W/gen" -name R.java | xargs sed -i -E 's/^(\s*public static (final )?int ColorStateListItem_lStar\s*=\s*([0-9]+);)/\1 public static final int ColorStateListItem_android_lStar = \3;/'
javac -nowarn -d "$T/classes" $(find "$W/gen" -name R.java) 2>&1 | grep -v '^Note:' || true

cat > "$T/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$APP/AndroidManifest.xml
android_resource_apk=$W/resources.ap_
android_merged_assets=$W/assets
android_custom_package=de.evdavio.phone
EOF
echo "prepare-android: ${#pkgs[@]} AAR packages, R classes for $(echo "$extra" | tr ':' '\n' | wc -l) + app"
