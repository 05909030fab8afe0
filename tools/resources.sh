#!/bin/bash
# Builds R.java and the resource package from src/main/res and the unpacked AARs.
set -e
T=target
for f in $T/aar/*.aar; do d=${f%.aar}; mkdir -p $d && unzip -qo $f -d $d; done
for d in $T/aar/*/res; do find $d -path '*values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +; done
S=""; P=""
for d in $T/aar/*/; do
  [ -f $d/classes.jar ] && (mkdir -p $T/classes && cd $T/classes && unzip -qo ../../$d/classes.jar -x 'META-INF/*')
  if [ -d $d/res ]; then S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"; fi
done
mkdir -p $T/generated-sources/r
A=""; [ -d src/main/assets ] && A="-A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $A $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages ${P#:}
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=uk.nimbl.eesforschools
P
