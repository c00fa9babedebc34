#!/usr/bin/env bash
# Run by pom.xml in generate-sources, from the project's root. Does what Android's Gradle plugin
# would: unpacks the AARs that Maven copied into target/aar-main and target/aar-test, puts their
# classes on the class path, links the app's and the libraries' resources with Debian's aapt
# (R.java for every package that reads its R, and the resources apk), and tells Robolectric where
# the manifest and the apk are.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar" "$T/res-libs" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/res-libs" "$T/assets" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

# Unpacks one AAR and its jars into the given classes folder.
unpack() {
  local aar=$1 classes=$2 dir="$T/aar/$(basename "$1" .aar)"
  mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' -d "$classes"
  done
  return 0
}
for aar in "$T"/aar-main/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/aar-test/*.aar; do
  [ -f "$T/aar-main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

# Library resources, rewritten where aapt 1 can't read them: aapt2's <id name="x"/> shorthand,
# folders for API 30 and up, and core's android:lStar attribute.
res_args=() packages=(com.getcapacitor.android)
for dir in "$T"/aar/*/; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  name=$(basename "$dir")
  cp -r "$dir/res" "$T/res-libs/$name"
  find "$T/res-libs/$name" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' \
    -regex '.*/\(values\|drawable\|color\)[^/]*' -exec rm -rf {} +
  find "$T/res-libs/$name" -name '*.xml' -path '*/values*' -exec sed -i \
    -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"\/>/d' {} +
  res_args+=(-S "$T/res-libs/$name")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
res_args+=(-S "$CAP/res")

cp -r "$CAP/assets/." src/main/assets/. "$T/assets/"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${res_args[@]}" -A "$T/assets" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.apk"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=com.brameto.manager
EOF
