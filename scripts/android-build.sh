#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): Maven puts no AAR on a class path, so this
# unpacks the androidx AARs that maven-dependency-plugin copied to target/androidx, puts their
# classes where kotlinc, javac and the tests find them, and compiles the app's resources with the
# libraries' resources into one table with Debian's aapt (R.java for every package, resources.ap_
# and the config file that tells Robolectric where they are).
set -euo pipefail
T="$PWD/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1 = main|test, $2 = class folder
    mkdir -p "$2"
    for f in "$T/androidx/$1"/*; do
        local name; name=$(basename "$f")
        local dir="$T/aar/$name"
        if [[ "$f" == *.aar ]]; then
            if [ ! -d "$dir" ]; then
                unzip -qq -o "$f" -d "$dir"
                # Library resource folders for API 30 and above name framework colours that the
                # API 29 framework lacks; the base folders keep every R field.
                rm -rf "$dir"/res/*-v3[0-9]* "$dir"/res/*-v3[0-9]-*
            fi
            [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d "$2"
        else
            unzip -qq -o "$f" -d "$2"
        fi
    done
    # A module descriptor among the classes would make javac treat the app as a named module.
    rm -rf "$2/module-info.class" "$2/META-INF/versions"
}
mkdir -p "$T/aar"
unpack main "$T/classes"
unpack test "$T/test-classes"

# aapt v1 rejects the shorthand <id name="x"/> and android:lStar, which the API 29 framework lacks.
res_args=(); packages=()
for dir in "$T"/aar/*.aar; do
    [ -d "$dir/res" ] || continue
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>##g' {} +
    res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

# The resource table serves only Robolectric: its manifest is the app's plus the ComponentActivity
# that Compose's createComposeRule() starts.
mkdir -p "$T/test-manifest"
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="false"/>\n    </application>#' \
    src/main/AndroidManifest.xml > "$T/test-manifest/AndroidManifest.xml"

rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M "$T/test-manifest/AndroidManifest.xml" -S src/main/res "${res_args[@]}" \
    -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

# androidx.core reads ColorStateListItem_android_lStar: point it at the library's own lStar slot.
grep -rl 'ColorStateListItem_lStar' "$T/generated-sources/r" | while read -r r; do
    slot=$(sed -n 's/.*int ColorStateListItem_lStar = \([0-9]*\);.*/\1/p' "$r" | head -1)
    sed -i "s/\(public static final int ColorStateListItem_lStar = [0-9]*;\)/\1\n        public static final int ColorStateListItem_android_lStar = $slot;/" "$r"
done

# Robolectric finds the compiled resources through this file.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$T/test-manifest/AndroidManifest.xml
android_custom_package=com.quatara.basnet
EOF
