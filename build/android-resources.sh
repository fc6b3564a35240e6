#!/bin/bash
# Unpacks the AARs that Maven copied, puts their classes on the class paths, makes R and the
# resource apk with Debian's aapt, writes Robolectric's test_config.properties and the server
# stand-in's certificate. Called by the pom in generate-sources with target/ as $1.
set -euo pipefail
T="$1"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

unpack() { # $1: folder of .aar copies, $2: where their classes go
    local aar dir
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="${aar%.aar}"
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$2"
        done
    done
    return 0
}
unpack "$T/aar" "$T/classes"
unpack "$T/aar-test" "$T/test-classes"

res_args=() packages=()
for dir in "$T"/aar/*/; do
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A src/main/assets -I "$FRAMEWORK" --extra-packages "$extra" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.zenvotra.vpn
PROPS

# The server stand-in's self-signed certificate and the trust store that runs and tests use.
if [ ! -e "$T/truststore.p12" ]; then
    rm -f "$T/server.p12" "$T/server.cer"
    keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
        -ext SAN=dns:localhost,ip:127.0.0.1 -keystore "$T/server.p12" -storetype PKCS12 \
        -storepass changeit -keypass changeit -noprompt
    keytool -exportcert -alias server -keystore "$T/server.p12" -storepass changeit -file "$T/server.cer"
    keytool -importcert -alias server -file "$T/server.cer" -keystore "$T/truststore.p12" \
        -storetype PKCS12 -storepass changeit -noprompt
fi
