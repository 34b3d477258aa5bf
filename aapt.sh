#!/usr/bin/env bash
# Unpacks the AARs that copy-dependencies put in target/aar/<scope>: their classes go to the class
# path (test-scope ones to test-classes), their resources through Debian's aapt with the app's.
# aapt writes R.java for the app and each library package, and the resources file that
# Robolectric loads through test_config.properties.
set -eu
cd "$(dirname "$0")/target"
mkdir -p classes test-classes/com/android/tools r
res=() packages=()
for aar in aar/*/*.aar; do
  dir=${aar%.aar}
  unzip -qo "$aar" -d "$dir"
  out=classes
  [[ $aar == aar/test/* ]] && out=test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $out
  done
  if [ $out = classes ] && [ -d "$dir/res" ]; then
    # aapt v1 takes ids only in the <item type="id"/> form.
    find "$dir/res" -name 'values*.xml' -exec sed -i 's|<id name=|<item type="id" name=|' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
IFS=:
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  --extra-packages "${packages[*]}" -I /usr/share/android-framework-res/framework-res.apk -J r -F app.ap_
cat > test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/app.ap_
android_merged_manifest=$(dirname "$PWD")/src/main/AndroidManifest.xml
android_custom_package=com.valnoro.pomodro2
END
