#!/usr/bin/env bash
# Makes R (for the app and every library package) and the resources APK that Robolectric loads,
# with Debian's aapt against the API 29 framework resources.
set -euo pipefail
main=$1 libs=$2 target=$3
r=$target/generated-sources/r
rm -rf "$r" && mkdir -p "$r"
lib_res=()
for d in "$libs"/aar-res/*/; do lib_res+=(-S "$d"); done
aapt package -f -m --auto-add-overlay --no-crunch --no-version-vectors \
	-M "$main/AndroidManifest.xml" -S "$main/res" "${lib_res[@]}" -A "$main/assets" \
	-I /usr/share/android-framework-res/framework-res.apk \
	--extra-packages "$(paste -sd: "$libs/aar-packages.txt")" \
	-J "$r" -F "$target/resources.ap_"
# src/.../Manifest.java already holds the class aapt writes for the C2D_MESSAGE permission
rm -f "$r/com/caldalia/arseblog/Manifest.java"
# aapt 1 can't take androidx.core's android:lStar (API 31); core's bytecode still reads its index
core="$r/androidx/core/R.java"
idx=$(sed -n 's/.*int ColorStateListItem_lStar=\([0-9]*\);.*/\1/p' "$core")
sed -i "s/\(public static final int ColorStateListItem_lStar=$idx;\)/\1\n        public static final int ColorStateListItem_android_lStar=$idx;/" "$core"
