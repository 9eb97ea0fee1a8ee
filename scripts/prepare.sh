#!/usr/bin/env bash
# Run by Maven (generate-sources): brings Cordova's Android framework sources from npm, unpacks
# the AARs that maven-dependency-plugin copied to target/aar, and has Debian's aapt make R (for
# the app and every library package with resources) and the resource package target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CORDOVA=10.1.2

if [ ! -d $T/cordova/package/framework/src ]; then
    mkdir -p $T/cordova
    (cd $T/cordova && npm pack --silent cordova-android@$CORDOVA >/dev/null && tar xzf cordova-android-$CORDOVA.tgz)
fi

# the package a manifest declares
package_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }

mkdir -p $T/classes $T/test-classes $T/aars
res_args=()
packages=()
for aar in $T/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aars/$name
    # Robolectric's test-only AARs go where only the tests see them
    case $name in monitor-*|espresso-idling-resource-*) out=$T/test-classes ;; *) out=$T/classes ;; esac
    if [ ! -d "$dir" ]; then
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
        done
        # aapt v1 rejects <id name="x"/> in values files
        if [ -d "$dir/res" ]; then
            grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' || true
        fi
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(package_of "$dir/AndroidManifest.xml")")
    fi
done

# Android's manifest merger, as far as the app needs it: the AARs' application components join
# the app's, with ${applicationId} as the app's package
app=$(package_of src/main/AndroidManifest.xml)
for m in $T/aars/*/AndroidManifest.xml; do sed -n '/<application>/,/<\/application>/{/application>/d;p}' "$m"; done \
    | sed "s/\${applicationId}/$app/g" > $T/components.xml
awk -v f=$T/components.xml '/<\/application>/ { while ((getline l < f) > 0) print l } { print }' \
    src/main/AndroidManifest.xml > $T/AndroidManifest.xml

# the page's assets, with cordova-android's own cordova.js beside index.html
rm -rf $T/assets && cp -r src/main/assets $T/assets
cp $T/cordova/package/templates/project/assets/www/cordova.js $T/assets/www/

mkdir -p $T/generated-sources/r
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M $T/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res_args[@]}" \
    -A $T/assets \
    -J $T/generated-sources/r \
    --extra-packages "$extra" \
    -F $T/resources.ap_
