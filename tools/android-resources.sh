#!/usr/bin/env bash
# Build step run by pom.xml (generate-sources) after the AARs are copied into target/aars:
# - unpacks them into target/aar and puts each AAR's classes.jar (and libs/*.jar) into target/classes, so they are on the compile
#   and test class paths;
# - copies the libraries' res/ and adapts them for Debian's aapt (v1, API 29);
# - links app, Capacitor and library resources into target/resources.apk, generates the R classes
#   of the library packages (the committed com/mitenor/app/R.java stays the app's R);
# - writes com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
target=$base/target
cap=$base/node_modules/@capacitor
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes"
stamp=$target/aar/.classes-done
if [ ! -e "$stamp" ]; then
  for aar in "$target"/aars/*.aar; do
    mkdir -p "$target/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$target/aar/$(basename "$aar" .aar)"
  done
  for jar in "$target"/aar/*/classes.jar "$target"/aar/*/libs/*.jar; do
    [ -e "$jar" ] || continue
    (cd "$target/classes" && jar xf "$jar")
  done
  rm -f "$target/classes/META-INF/MANIFEST.MF"
  touch "$stamp"
fi

res=$target/res
rm -rf "$res" "$target/generated-sources/r" "$target/assets"
mkdir -p "$res" "$target/generated-sources/r" "$target/assets"

packages=com.getcapacitor.android
for plugin in haptics keyboard local-notifications network push-notifications splash-screen status-bar; do
  packages=$packages:$(sed -n 's/.*namespace "\(.*\)".*/\1/p' "$cap/$plugin/android/build.gradle")
done

sources=(-S "$base/src/main/res")
add_res() { # name dir
  local copy=$res/$1
  cp -r "$2" "$copy"
  find "$copy" -name .gitkeep -delete
  # aapt1 knows API 29: newer attributes and tags go, and the folders for API 30 and up but
  # layouts (some layouts exist only there).
  find "$copy" -maxdepth 1 -type d ! -name 'layout*' -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
  find "$copy" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's/ android:lStar="[^"]*"//g' \
    -e '/<item name="android:lStar">/d' \
    -e '/<attr name="android:lStar"\/>/d' \
    -e 's/<id name=("[^"]*")[[:space:]]*\/>/<item type="id" name=\1\/>/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
    -e 's|<dimen name="([^"]*)">([0-9.]+%)</dimen>|<item name="\1" type="dimen" format="fraction">\2</item>|' \
    -e '/<macro /d'
  # aapt1 wants ids declared before use, and knows no macros: each use takes the macro's value.
  find "$copy" -path '*/layout*' -name '*.xml' -print0 | xargs -0 -r sed -i 's/"@id\//"@+id\//g'
  sed -n 's|.*<macro name="\([^"]*\)">\([^<]*\)</macro>.*|s#@macro/\1\([<"]\)#\2\\1#g|p' "$2"/values/values.xml \
    > "$res/$1.macros" 2>/dev/null || true
  if [ -s "$res/$1.macros" ]; then
    find "$copy" -name '*.xml' -print0 | xargs -0 -r sed -E -i -f "$res/$1.macros"
  fi
  sources+=(-S "$copy")
}
add_res capacitor "$cap/android/capacitor/src/main/res"
for plugin in local-notifications splash-screen; do
  add_res "$plugin" "$cap/$plugin/android/src/main/res"
done
for aar in "$target"/aar/*/; do
  name=$(basename "$aar")
  manifest=$aar/AndroidManifest.xml
  [ -e "$manifest" ] || continue
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)
  [ -n "$package" ] && packages=$packages:$package
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    add_res "$name" "$aar/res"
  fi
done

cp -r "$base/src/main/assets/." "$target/assets/"
cp -r "$cap/android/capacitor/src/main/assets/." "$target/assets/"

rm -rf "$target/r-all" && mkdir -p "$target/r-all"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${sources[@]}" -A "$target/assets" --non-constant-id \
  -J "$target/r-all" -F "$target/resources.apk"
# One class holds every id (androidres.R); each library package's R inherits its member classes,
# so the libraries' references resolve to the same fields.
gen=$target/generated-sources/r
mkdir -p "$gen/androidres"
# androidx.core reads the index of android:lStar, which aapt1 does not know: it takes lStar's.
sed -E -e 's/^package com.mitenor.app;/package androidres;/' -e 's/public (static )?final class/public \1class/' \
  -e 's/(int ColorStateListItem_lStar *= *([0-9]+);)/\1 public static final int ColorStateListItem_android_lStar = \2;/' \
  "$target/r-all/com/mitenor/app/R.java" > "$gen/androidres/R.java"
types=$(sed -n 's/^    public static class \([a-z]*\) {.*/\1/p' "$gen/androidres/R.java")
for package in ${packages//:/ }; do
  dir=$gen/${package//.//}
  mkdir -p "$dir"
  {
    echo "package $package;"
    echo "public final class R {"
    for type in $types; do echo "  public static final class $type extends androidres.R.$type {}"; done
    echo "}"
  } > "$dir/R.java"
done

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$target/assets
android_resource_apk=$target/resources.apk
android_custom_package=com.mitenor.app
EOF
