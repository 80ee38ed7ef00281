#!/usr/bin/env bash
# Called by the pom in generate-sources, from target/: unpacks the androidx AARs and jars that
# maven-dependency-plugin copied, then makes the resource apk and every library's R with Debian's aapt.
set -e
shopt -s nullglob
for f in androidx/*/*.aar; do unzip -qo "$f" -d "$f.x"; done
for j in androidx/main/*.jar androidx/main/*.x/classes.jar androidx/main/*.x/libs/*.jar; do unzip -qo "$j" -x META-INF/MANIFEST.MF -d classes; done
for j in androidx/test/*.x/classes.jar androidx/test/*.x/libs/*.jar; do unzip -qo "$j" -x META-INF/MANIFEST.MF -d test-classes; done
# aapt 1 knows neither AGP's <id name=".."/> nor the API 31 attribute android:lStar.
sed -i -e 's|<id name=\("[^"]*"\)/>|<item type="id" name=\1/>|g' -e '/name="android:lStar"/d' androidx/main/*.x/res/values/values.xml
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $(printf -- '-S %s ' androidx/main/*.x/res) \
  -J generated-sources/r -F resources.ap_ \
  --extra-packages "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' androidx/main/*.x/AndroidManifest.xml | paste -sd:)"
# The hand-written src/main/java/.../R.java stays the app's R.
rm generated-sources/r/com/melnorix/clipbeat/R.java
