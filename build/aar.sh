#!/bin/bash
# Unzips the AARs that maven-dependency-plugin copied to target/aar, puts their classes on the
# class path, makes R for the app and every AAR package with Debian's aapt, and writes the
# resources apk and the config that Robolectric reads.
set -euo pipefail
FRAMEWORK_RES="$1"
cd "$(dirname "$0")/.."
T=$(realpath --relative-to=. "${2:-target}")
mkdir -p $T/classes $T/test-aar-classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar-x
RES_ARGS=()
PACKAGES=()
for scope in main test; do
  # Test AAR classes stay out of test-classes, where Surefire looks for tests.
  dest=$T/classes; [ $scope = test ] && dest=$T/test-aar-classes
  for aar in $T/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    [ $scope = test ] && [ -e $T/aar/main/$(basename "$aar") ] && continue
    x=$T/aar-x/$(basename "$aar" .aar)
    if [ ! -d "$x" ]; then
      mkdir -p "$x" && unzip -q -o "$aar" -d "$x"
    fi
    for j in "$x"/classes.jar "$x"/libs/*.jar; do
      # exit code 11: the jar holds nothing outside META-INF
      [ ! -e "$j" ] || unzip -q -o "$j" -d $dest -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]
    done
    if [ $scope = main ] && [ -s "$x/R.txt" ]; then
      [ -d "$x/res" ] && RES_ARGS+=(-S "$x/res")
      PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
  done
done
EXTRA=$(printf '%s\n' "${PACKAGES[@]}" | sort -u | grep -v '^com.calnelin.miyuan$' | paste -sd: -)
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK_RES" \
  -S src/main/res "${RES_ARGS[@]}" "${ASSETS[@]}" \
  --extra-packages "$EXTRA" \
  -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.calnelin.miyuan
EOF
