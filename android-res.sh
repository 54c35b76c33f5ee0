#!/bin/sh
# Run by Maven in generate-sources: unpacks each AAR dependency (its classes into target/classes, its
# res for aapt), then aapt writes R.java for the app and each library, and target/resources.ap_ that
# Robolectric loads. Arguments: the target folder and the folder for R.java.
set -e
target=$1
gen=$2
aars=$target/aars
rm -rf "$aars"
mkdir -p "$aars" "$target/classes" "$gen"
set -- -S src/main/res
packages=
for aar in $(sed -n 's/\\//g; s/^[^=]*:aar=//p' "$target/dependencies.properties" | sort -u); do
    dir=$aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$target/classes"
    fi
    if [ -d "$dir/res" ]; then
        # aapt 1 knows no <id name=...>, only its long form.
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        set -- "$@" -S "$dir/res"
        packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
done
aapt package -f -m --auto-add-overlay -J "$gen" -F "$target/resources.ap_" -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "$@" --extra-packages "${packages#:}"
