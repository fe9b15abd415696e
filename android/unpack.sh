#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes (and libs/*.jar) go into
# target/classes, their res/ stays beside them. Debian's aapt then writes R for the app and for every
# library package, and the resource package that Robolectric loads (named in test_config.properties).
set -euo pipefail
cd "$(dirname "$0")"
top=$(cd .. && pwd)
here=$(pwd)
aar=target/aar
gen=target/generated-sources/r
classes=target/classes
rm -rf "$gen"
mkdir -p "$gen" "$classes/com/android/tools"
packages=()
res=()
for f in "$aar"/*.aar; do
  d=${f%.aar}
  rm -rf "$d"
  mkdir -p "$d"
  unzip -qq -o "$f" -d "$d"
  unzip -qq -o "$d/classes.jar" -d "$classes"
  for j in "$d"/libs/*.jar; do
    if [ -e "$j" ]; then unzip -qq -o "$j" -d "$classes"; fi
  done
  rm -rf "$classes/META-INF"
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  # aapt v1 rejects the <id> tags of these three; their ids are declared in the app's values.
  case "$(basename "$d")" in savedstate-*|lifecycle-runtime-*|lifecycle-viewmodel-[0-9]*) continue ;; esac
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
done
if [ -d "$top/src/main/assets" ]; then res+=(-A "$top/src/main/assets"); fi
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" \
  "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" --extra-packages "$extra" -F target/resources.ap_
cat > "$classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$here/target/resources.ap_
android_custom_package=com.telvenia.app906
PROPS
