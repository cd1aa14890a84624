#!/bin/bash
# Unzips the AARs that Maven copied, joins their classes to the build's classes, and runs
# Debian's aapt over the app's and the AARs' resources: R for each package, and the resource
# package that Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
aars="$target/aar"; exploded="$target/aar-exploded"; gen="$target/generated-sources/r"
classes="$target/classes"; testres="$target/test-classes/com/android/tools"
# A changed set of AARs leaves stale library classes behind: start the classes afresh then.
if [ "$(ls "$aars" 2>/dev/null)" != "$(cat "$target/aar.list" 2>/dev/null)" ]; then
  rm -rf "$exploded" "$classes" "$target/kotlin-ic"; ls "$aars" > "$target/aar.list"
fi
mkdir -p "$exploded" "$gen" "$classes" "$testres"
res_args=(); packages=()
for aar in "$aars"/*.aar; do
  name="$(basename "$aar" .aar)"; dir="$exploded/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra"
cat > "$testres/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.webroot.mobile.wifisecurity
PROPS

# Kotlin sources: the .kt files of src/main/java less those that pom.xml's exclusion list
# (maven-compiler-plugin <excludes>) keeps out of the build. The Java sources stay visible.
kt="$target/kotlin-src"; rm -rf "$kt"; mkdir -p "$kt"
mapfile -t excludes < <(sed -n 's:.*<exclude>\(.*\)</exclude>.*:\1:p' "$base/pom.xml")
(cd "$base/src/main/java" && find . -name '*.kt' | sed 's:^\./::') | while read -r f; do
  for p in "${excludes[@]}"; do [[ "$f" == $p ]] && continue 2; done
  mkdir -p "$kt/$(dirname "$f")"; cp "$base/src/main/java/$f" "$kt/$f"
done
