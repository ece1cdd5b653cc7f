#!/usr/bin/env bash
# Unzips each AAR's classes into target/classes (kotlinc and kapt only see a module's jars/classes)
# and keeps its res/ for aapt, edited where aapt 1 rejects today's AAR resources.
set -euo pipefail
target=$1
rm -rf "$target/aar-res" "$target/aar-tmp"
mkdir -p "$target/classes" "$target/aar-res" "$target/aar-tmp"
: > "$target/aar-packages.txt"
for aar in "$target"/aars/*.aar; do
	name=$(basename "$aar" .aar)
	tmp="$target/aar-tmp/$name"
	unzip -q -o "$aar" -d "$tmp"
	for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
		[ -f "$jar" ] && unzip -qq -o "$jar" -x 'META-INF/*' -d "$target/classes" 2>/dev/null
	done
	case "$name" in com.android.support.*|android.arch.*) continue ;; esac
	sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1 >> "$target/aar-packages.txt"
	if [ -d "$tmp/res" ]; then
		mv "$tmp/res" "$target/aar-res/$name"
		find "$target/aar-res/$name" -name '*.xml' -path '*/values*' -exec sed -i \
			-e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
			-e 's#\(<attr name="android:[^"]*"\) format="[^"]*"#\1#g' \
			-e 's#<attr format="[^"]*" \(name="android:[^"]*"\)#<attr \1#g' \
			-e '/<attr name="android:lStar"\s*\/>/d' {} +
	fi
done
rm -rf "$target/aar-tmp"
