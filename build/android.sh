#!/usr/bin/env bash
# Android build steps Maven has no plugin for; pom.xml runs this.
#   main: unpack the AARs' classes into target/classes and make R with Debian's aapt
#         from src/main/res plus every AAR's res (one run, one set of ids for all packages).
#   test: unpack the test AARs' classes into target/test-classes, make the backend
#         stand-in's certificate and tell Robolectric where the resources are.
set -euo pipefail
mode=$1
out=$2
top=$(cd "$(dirname "$0")/.." && pwd)

unpack() { # $1 = folder of copied AARs, $2 = where their classes go
    local aar name dir
    mkdir -p "$2"
    for aar in $(find "$1" -name '*.aar' 2>/dev/null | sort); do
        name=$(basename "$aar" .aar)
        dir=$out/aar/$name
        if [ ! -f "$dir/.unpacked" ]; then
            rm -rf "$dir" && mkdir -p "$dir"
            unzip -q -o "$aar" -d "$dir"
            # aapt v1 does not read the <id name="x"/> shorthand
            find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"[^/]*\/>/<item type="id" name="\1"\/>/g' {} + 2>/dev/null || true
            touch "$dir/.unpacked"
        fi
        if [ ! -f "$2/.unpacked-$name" ]; then
            for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
                [ -f "$jar" ] && unzip -qq -o "$jar" -d "$2" -x "META-INF/*" 2>/dev/null || true
            done
            touch "$2/.unpacked-$name"
        fi
        echo "$dir"
    done
}

case "$mode" in
main)
    dirs=$(unpack "$out/aars/main" "$out/classes")
    res_args=(-S "$top/src/main/res")
    packages=()
    for dir in $dirs; do
        [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        [ -n "$pkg" ] && packages+=("$pkg")
    done
    gen=$out/generated-sources/aapt
    rm -rf "$gen" && mkdir -p "$gen"
    extra=$(IFS=:; echo "${packages[*]}")
    aapt package -f -m --auto-add-overlay \
        -M "$top/src/main/AndroidManifest.xml" "${res_args[@]}" \
        -I /usr/share/android-framework-res/framework-res.apk \
        -J "$gen" --extra-packages "$extra" -F "$out/resources.ap_"
    ;;
test)
    unpack "$out/aars/test" "$out/test-classes" > /dev/null
    store=$out/backend.p12
    if [ ! -f "$store" ]; then
        keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
            -dname "CN=localhost" -ext SAN=dns:localhost -storetype PKCS12 \
            -keystore "$store" -storepass "$3" -keypass "$3" > /dev/null 2>&1
    fi
    cfg=$out/test-classes/com/android/tools
    mkdir -p "$cfg"
    cat > "$cfg/test_config.properties" <<EOF
android_resource_apk=$out/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.galbeto.core
EOF
    ;;
esac
