#!/bin/sh
# Stand-in for the Android Gradle plugin, run by Maven (exec-maven-plugin, generate-sources) after
# maven-dependency-plugin has copied the AARs to target/aar/<scope>/<groupId>.<artifactId>-<version>.aar
set -eu
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r

# Unpack each AAR: its classes go beside the app's, its res/ is overlaid under the app's.
res="-S src/main/res"; pkgs=""
for a in $T/aar/compile/*.aar; do
  d=${a%.aar}
  unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d $T/classes
  if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
  if [ -s "$d/R.txt" ]; then
    pkgs="$pkgs $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
# Test-scope AARs (androidx.test:monitor, which Robolectric needs): classes only.
for a in $T/aar/test/*.aar; do
  unzip -qo "$a" classes.jar -d "${a%.aar}"
  unzip -qo "${a%.aar}/classes.jar" -d $T/test-classes
done

# aapt: the resource APK Robolectric loads, and R.java for the app and each AAR package.
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  $res --extra-packages "$(echo $pkgs | tr ' ' '\n' | sort -u | paste -sd: -)" \
  -J $T/generated-sources/r -F $T/resources.ap_

# Robolectric's build-system properties.
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
PROPS
