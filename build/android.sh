#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks every AAR and puts its classes on the class path, makes the
# app's R, each library's R and the resource apk with one aapt call, and tells Robolectric where
# the manifest and the resources are.
set -euo pipefail
T=target
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res=(-S src/main/res)
pkgs=()
for aar in $(find $T/aar -name '*.aar' | sort); do
  dir=${aar%.aar}
  [ -d $dir ] || unzip -qo $aar -d $dir
  if [ -f $dir/classes.jar ]; then unzip -qo $dir/classes.jar -d $T/classes -x 'META-INF/*'; fi
  if [ -d $dir/res ] && [ -n "$(ls -A $dir/res)" ]; then
    res+=(-S $dir/res)
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml | head -1))
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "$extra" -F $T/app.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=com.dalvivex
PROPS
