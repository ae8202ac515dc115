#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpack each AAR that Maven copied into $1, put its classes.jar
# into the class output $2, and make R for the app and every library with Debian's aapt into $3,
# with the compiled resources in $4 (the file Robolectric reads).
set -euo pipefail
aar_files=$1 classes=$2 gen=$3 resource_apk=$4
unpacked=$aar_files/unpacked
rm -rf "$unpacked"
mkdir -p "$classes" "$gen"
res=()
packages=()
for aar in "$aar_files"/*.aar; do
    dir=$unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
    if [ -d "$dir/res" ]; then
        # Debian's aapt (v1) rejects <id name="x"/> in library values.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -J "$gen" -F "$resource_apk" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
