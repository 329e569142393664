#!/usr/bin/env bash
# Build step (Maven's generate-sources): unpacks the AARs that maven-dependency-plugin copied to target/aar
# (classes into target/classes) and target/aar-test (into target/test-classes), runs Debian's aapt on the
# app's and the libraries' res to make the libraries' R classes and the resource APK, and writes the
# test_config.properties through which Robolectric reads that APK and the manifest.
set -euo pipefail
cd "$(dirname "$0")"
t=target gen=target/generated-sources/r
rm -rf $t/lib $gen && mkdir -p $t/lib $t/classes $t/test-classes/com/android/tools $gen
res=() pkgs=()
for aar in $t/aar/*.aar $t/aar-test/*.aar; do
  d=$t/lib/$(basename "$aar" .aar) out=$t/classes
  [[ $aar == */aar-test/* ]] && out=$t/test-classes
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $out; done
  if [[ $out == $t/classes && -d $d/res ]]; then
    # Debian's aapt (API 29) does not know android:lStar (API 31) nor <id> without <item>.
    sed -i '/name="android:lStar"/d; s/<id name=/<item type="id" name=/' "$d"/res/values/*.xml
    res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J $gen -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
# The app's R is src/main/java/cl/renlanex/androidlab/R.java, whose ids res/values/public.xml keeps.
rm $gen/cl/renlanex/androidlab/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=cl.renlanex.androidlab
EOF
