#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources, from the project root):
# puts the classes of every unpacked AAR (target/aar) in target/classes, makes R with Debian's aapt
# from src/main/res and the AARs' res/, packs the resources for Robolectric and writes BuildConfig.
set -euo pipefail
framework_res=$1
target=target
gen=$target/generated-sources/android
mkdir -p "$target/classes" "$gen/br/com/ixvetor/nr18"

res_args=(-S src/main/res)
packages=()
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}/
    rm -rf "$dir" && unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$dir" >/dev/null 2>&1 || true
    # aapt (v1) reads ids declared as <item type="id">, not the newer <id> tag.
    [ -d "$dir"res/values ] && sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' "$dir"res/values/*.xml
    # core 1.7's ColorStateListItem names android:lStar (API 31), which framework-res (API 29) lacks: a
    # library attr android_lStar takes its place, so R.styleable.ColorStateListItem_android_lStar (read by
    # ColorStateListInflaterCompat) still exists. No resource linked against API 29 can set android:lStar.
    [ -d "$dir"res/values ] && sed -i 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' "$dir"res/values/*.xml
    for jar in "$dir"classes.jar "$dir"libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$target/classes" >/dev/null 2>&1
    done
    if [ -d "$dir"res ] && [ -n "$(ls -A "$dir"res)" ]; then
        res_args+=(-S "${dir}res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir"AndroidManifest.xml | head -n 1)")
    fi
done

# com.facebook.R is read by the app's code (utils/Funcoes.java) though facebook-core's manifest names com.facebook.core.
extra=$(printf '%s\n' "${packages[@]}" com.facebook | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$framework_res" \
    --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_" 2> >(grep -v 'nothing matches overlay file' >&2)

cat > "$gen/br/com/ixvetor/nr18/BuildConfig.java" <<'EOF'
package br.com.ixvetor.nr18;

public final class BuildConfig {
    public static final String APPLICATION_ID = "br.com.ixvetor.nr18";
    public static final boolean DEBUG = true;
    public static final boolean enableCrashlytics = false;
}
EOF

# Where Robolectric finds the manifest and the packed resources (binary resources mode).
mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=br.com.ixvetor.nr18
EOF
