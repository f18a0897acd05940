#!/usr/bin/env bash
# Unpacks the AndroidX/Material aars for the compilers, makes R with Debian's aapt and
# writes the test_config.properties through which Robolectric finds the resources.
# Run by Maven (exec-maven-plugin, generate-sources) from the project's root:
#   android-resources.sh <framework-res.apk> <build directory>
set -euo pipefail
framework_res=$1
target=$(realpath -m "${2:-target}")
aars=$target/aars
work=$target/aar

unpack() { # aar, classes output folder
    local dir=$work/$(basename "$1" .aar)
    mkdir -p "$dir" && (cd "$dir" && jar xf "$1")
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$j" ]; then (cd "$2" && jar xf "$j"); fi
    done
    rm -f "$2"/META-INF/MANIFEST.MF
}

# Old aapt fix-ups: <id name=".."/> as <item type="id">, no format= on android: attrs
# inside styleables, and every @id/x the libraries' layouts use declared beforehand.
fix_up() {
    find "$work" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g'
    {
        echo '<?xml version="1.0" encoding="utf-8"?>'
        echo '<resources>'
        grep -rhoE '@id/[A-Za-z0-9_]+' "$work"/*/res | sed 's#@id/##' | sort -u |
            while read -r id; do echo "    <item type=\"id\" name=\"$id\"/>"; done
        echo '</resources>'
    } > "$target/ids/res/values/ids.xml"
}

if [ ! -f "$work/.unpacked" ]; then
    rm -rf "$work" "$target/test-aar-classes" "$target/ids"
    mkdir -p "$work" "$target/classes" "$target/test-aar-classes" "$target/ids/res/values"
    for aar in "$aars"/main/*.aar; do unpack "$aar" "$target/classes"; done
    for aar in "$aars"/all/*.aar; do
        [ -f "$aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-aar-classes"
    done
    fix_up
    touch "$work/.unpacked"
fi

packages=()
resdirs=()
for aar in "$aars"/main/*.aar; do
    dir=$work/$(basename "$aar" .aar)
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    if [ -d "$dir/res" ]; then resdirs+=(-S "$dir/res"); fi
done

rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r" "$target/test-config/com/android/tools"
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" -S "$target/ids/res" \
    -I "$framework_res" -J "$target/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"

cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=org.zenvenix.creator
PROPS
