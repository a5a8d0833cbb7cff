#!/usr/bin/env bash
# Android build steps that plain Maven lacks. Runs in generate-sources, after
# maven-dependency-plugin copied the AARs to target/aar-files/<scope>/.
#  1. unpack each AAR to target/aars/<scope>/<groupId.artifactId-version>/
#  2. classes.jar (+ libs/*.jar) of compile/runtime AARs -> target/classes,
#     of test AARs (androidx.test:monitor ...) -> target/test-classes
#  3. aapt: R.java for the app package and for every AAR package whose code uses
#     its own R (one run, so the ids agree) -> target/generated-sources/aapt,
#     and the resource APK target/app.ap_ (binary manifest, resources.arsc, res/, assets/)
#     that Robolectric loads (see com/android/tools/test_config.properties).
set -euo pipefail

basedir=$1
build=$2
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

for tool in "$AAPT" unzip; do
  command -v "$tool" >/dev/null 2>&1 || {
    echo "android-resources.sh: '$tool' not found (apt-get install -y aapt android-framework-res unzip)" >&2; exit 1; }
done
[ -f "$FRAMEWORK_RES" ] || {
  echo "android-resources.sh: $FRAMEWORK_RES not found (apt-get install -y android-framework-res)" >&2; exit 1; }

# 1 + 2
for scope in compile runtime test; do
  [ -d "$build/aar-files/$scope" ] || continue
  case $scope in test) classes=$build/test-classes ;; *) classes=$build/classes ;; esac
  mkdir -p "$classes"
  for aar in "$build/aar-files/$scope"/*.aar; do
    dir=$build/aars/$scope/$(basename "$aar" .aar)
    if [ ! -f "$dir/.unpacked" ] || [ "$aar" -nt "$dir/.unpacked" ]; then
      rm -rf "$dir" && mkdir -p "$dir"
      unzip -qo "$aar" -d "$dir"
      for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/MANIFEST.MF'
      done
      touch "$dir/.unpacked"
    fi
  done
done

# 3 (skipped while target/app.ap_ is newer than every input)
gen=$build/generated-sources/aapt
apk=$build/app.ap_
inputs=("$basedir/src/main/AndroidManifest.xml" "$basedir/src/main/res" "$build/aar-files" "$0")
[ -d "$basedir/src/main/assets" ] && inputs+=("$basedir/src/main/assets")
if [ -f "$apk" ] && [ -d "$gen" ] && [ -z "$(find "${inputs[@]}" -newer "$apk" -print -quit)" ]; then
  echo "aapt: up to date"
  exit 0
fi
rm -rf "$gen" "$apk" && mkdir -p "$gen"
args=(package -f -m --auto-add-overlay
      -M "$basedir/src/main/AndroidManifest.xml"
      -I "$FRAMEWORK_RES"
      -J "$gen"
      -F "$apk"
      -S "$basedir/src/main/res")        # several -S: the first match (left to right) wins
extra=(com.ixdelin.mobile.module.common)   # the common classes read the same ids
for dir in "$build"/aars/compile/* "$build"/aars/runtime/*; do
  [ -d "$dir" ] || continue
  [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] && args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
  # grep without -q: with -q it exits early, unzip gets SIGPIPE and pipefail reports failure
  if [ -f "$dir/classes.jar" ] && unzip -p "$dir/classes.jar" '*.class' | grep -aF "${pkg//.//}/R\$" >/dev/null; then
    extra+=("$pkg")
  fi
done
[ -d "$basedir/src/main/assets" ] && args+=(-A "$basedir/src/main/assets")
[ ${#extra[@]} -gt 0 ] && args+=(--extra-packages "$(IFS=:; echo "${extra[*]}")")

echo "$AAPT ${args[*]}"
"$AAPT" "${args[@]}"
