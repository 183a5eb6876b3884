#!/usr/bin/env bash
# Run by pom.xml in generate-sources, after the AARs are copied under target/aars (all) and
# target/aars-main (main scope). Unpacks each AAR's classes into target/classes (test-only AARs
# into target/test-classes), links the app's and the main AARs' resources with Debian's aapt
# (the libraries' R classes go to target/generated-sources/r), and writes the
# test_config.properties through which Robolectric finds the manifest and the resource table.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=()
pkgs=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  d="$t/aar/$name"
  unzip -qo "$aar" -d "$d"
  out="$t/classes"
  [ -e "$t/aars-main/$name.aar" ] || out="$t/test-classes"
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x META-INF/MANIFEST.MF -d "$out"
  done
  [ "$out" = "$t/classes" ] && [ -d "$d/res" ] || continue
  # aapt v1 reads <item type="id"/> where aapt2 wrote <id/>, and framework-res.apk (API 29) has
  # no android:lStar: it becomes a local attribute, so the ColorStateListItem_android_lStar field
  # that androidx.core reads still exists.
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"/>#<item type="id" name="\1"/>#g' -e 's#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#' {} +
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
# The hand-written src/main/java/app/zalvoro/finder/R.java is the app's R; public.xml keeps its ids.
rm "$t/generated-sources/r/app/zalvoro/finder/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=app.zalvoro.finder
PROPS
