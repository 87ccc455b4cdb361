#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/aar-classes (the
# class path beside the app's), their res/ to Debian's aapt, which makes R.java for the app and for
# each library package whose classes use one, and target/resources.ap_, which Robolectric loads
# through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar-unpacked $t/aar-classes $t/generated-sources/r $t/generated-sources/app-r
mkdir -p $t/aar-unpacked $t/aar-classes $t/generated-sources/r $t/generated-sources/app-r/com/selvaza/sol \
    $t/test-classes/com/android/tools
res=()
pkgs=()
for aar in $t/aar/*.aar; do
    d=$t/aar-unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d $t/aar-classes; fi
    done
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    # This aapt knows an id only in its <item type="id"> form.
    if [ -d "$d/res/values" ]; then sed -i 's/<id name=/<item type="id" name=/' "$d"/res/values/*.xml; fi
    # An R class is made only for a library whose own classes use it.
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    if [ -f "$d/classes.jar" ] && unzip -p "$d/classes.jar" | grep -aF "${pkg//.//}/R\$" >/dev/null; then pkgs+=("$pkg"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
# Kotlin reads the app's R alone; javac compiles the libraries' beside it.
mv $t/generated-sources/r/com/selvaza/sol/R.java $t/generated-sources/app-r/com/selvaza/sol/
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.selvaza.sol
PROPS
