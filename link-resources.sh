#!/usr/bin/env bash
# Links the app's resources together with every AAR's in one aapt call (so R ids match the
# packaged apk), compiles R for each package and unpacks the AARs' classes into target/classes.
set -euo pipefail
t=target
rm -rf $t/aar $t/r
mkdir -p $t/aar $t/r $t/classes
res=()
pkgs=()
for a in $t/aars/*.aar; do
    d=$t/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d $t/classes; fi
    done
    if [ -d "$d/res" ]; then
        # aapt v1 does not read the <id name="..."/> shorthand.
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$d/res")
        pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -m -J $t/r -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/r -name R.java)
