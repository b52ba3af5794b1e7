#!/usr/bin/env bash
# Android part of the Maven build: unpacks the AARs (classes onto the class path,
# res/ to aapt), links the resources with Debian's aapt into R.java and a resource
# APK for Robolectric, and builds the app's JNI library with gcc.
set -euo pipefail
base=$1
t=${2:-$base/target}
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/native"

pkgs=""; res=""
for a in "$t"/aars/*.aar "$t"/aars-test/*.aar; do
    [ -f "$a" ] || continue
    n=$(basename "$a" .aar); d=$t/aar/$n
    [ -d "$d" ] && continue
    unzip -q -o "$a" -d "$d"
    out=$t/classes; case "$a" in */aars-test/*) out=$t/test-classes;; esac
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out"
    case "$a" in */aars-test/*) continue;; esac
    if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
        res="$res -S $d/res"
        p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        # androidx.cardview's R is first-commit code and keeps its numbers
        [ "$p" = androidx.cardview ] || pkgs="$pkgs:$p"
    fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors -0 img \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res \
    -A "$base/src/main/assets" -I "$fw" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "${pkgs#:}" \
    || [ -n "${AAPT_LENIENT:-}" ]

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.brimelin.srmapp
PROPS

if [ -d "$base/src/main/jni" ]; then
    jh=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
    gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -I/usr/include/opus \
        "$base"/src/main/jni/*.c -o "$t/native/libopus-jni.so" -lopus -lsamplerate -lm
    # the SRM stand-in's own encoder (test and start class path only)
    if ls "$base"/stubs/srm/*.c > /dev/null 2>&1; then
        gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -I/usr/include/opus \
            "$base"/stubs/srm/*.c -o "$t/native/libsrm-stand-in.so" -lopus -lm
    fi
fi
