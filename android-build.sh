#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for, run by the modules' poms:
#   unpack-aars TARGET
#       unzip each AAR of TARGET/aars into TARGET/aar/<name> and join their classes into TARGET/classes
#   resources MODULE TARGET AARS ASSETS NAME... (or @all)
#       package MODULE's manifest and res/, with the res/ of the AARs NAME... under AARS, into
#       TARGET/resources.ap_ (with the files of ASSETS, if it is a folder) by Debian's aapt, and write
#       the R classes of the app and of those libraries to TARGET/generated-sources/r, less the ones
#       that MODULE/src/main/java already holds
#   apk TARGET DEXDIR NAME
#       TARGET/NAME: the resource package with DEXDIR/classes.dex added
set -euo pipefail
framework_res=/usr/share/android-framework-res/framework-res.apk
cmd=$1; shift
case "$cmd" in
unpack-aars)
    target=$1
    rm -rf "$target/aar"; mkdir -p "$target/aar" "$target/classes"
    for f in "$target"/aars/*.aar; do
        d="$target/aar/$(basename "$f" .aar)"
        mkdir -p "$d" && unzip -qo "$f" -d "$d"
        for j in "$d/classes.jar" "$d"/libs/*.jar; do
            [ -f "$j" ] || continue
            unzip -qo "$j" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' '*module-info.class' -d "$target/classes" || [ $? = 11 ]
        done
        # aapt v1 reads <item type="id"> where aapt2 writes <id>, and knows no attribute newer than
        # its framework-res.apk (API 29)
        if [ -d "$d/res" ]; then
            find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' \
                -e 's#<id name="([^"]+)">[^<]*</id>#<item type="id" name="\1"/>#g' \
                -e '/<attr name="android:lStar" *\/>/d' {} +
        fi
    done
    ;;
resources)
    module=$1 target=$2 aars=$3 assets=$4; shift 4
    gen="$target/generated-sources/r"
    rm -rf "$gen"; mkdir -p "$gen"
    args=(-S "$module/src/main/res")
    packages=()
    [ "$*" = @all ] && set -- $(ls "$aars")
    for name in "$@"; do
        [ -d "$aars/$name/res" ] || continue
        args+=(-S "$aars/$name/res")
        [ -s "$aars/$name/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aars/$name/AndroidManifest.xml" | head -1)")
    done
    [ -d "$assets" ] && args+=(-A "$assets")
    extra=$(IFS=:; echo "${packages[*]}")
    aapt package -f -m --auto-add-overlay -M "$module/src/main/AndroidManifest.xml" "${args[@]}" \
        -I "$framework_res" -J "$gen" -F "$target/resources.ap_" ${extra:+--extra-packages "$extra"}
    # a committed R class stays the only one of its name
    (cd "$gen" && find . -name R.java | while read -r r; do
        [ -f "$module/src/main/java/$r" ] && rm "$r"; done) || true
    ;;
apk)
    target=$1 dex=$2 name=$3
    cp "$target/resources.ap_" "$target/$name"
    (cd "$dex" && aapt add "$target/$name" classes.dex >/dev/null)
    ;;
*) echo "unknown step $cmd" >&2; exit 2 ;;
esac
