#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar-files/<scope>/, puts their classes on the class
# path (target/classes, or target/test-classes for test scope) and links the app's and the
# libraries' res with Debian's aapt into target/resources.ap_ and R.java for every package.
set -euo pipefail
BASE="${1:-$(pwd)}"
T="$BASE/target"
A="$T/aar"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$A" "$T/generated-sources/aapt"
mkdir -p "$A" "$T/classes" "$T/test-classes" "$T/generated-sources/aapt"

unjar() { # jar, destination
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
  rm -f "$2/META-INF/MANIFEST.MF"
}

RES_ARGS=()
PACKAGES=(com.lanmezo.universal)
for scope in compile test; do
  [ -d "$T/aar-files/$scope" ] || continue
  dest="$T/classes"; [ "$scope" = test ] && dest="$T/test-classes"
  for aar in "$T/aar-files/$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    # the test folder repeats the compile scope's AARs
    [ "$scope" = test ] && [ -f "$T/aar-files/compile/$name.aar" ] && continue
    dir="$A/$name"
    mkdir -p "$dir"
    unjar "$aar" "$dir"
    [ -f "$dir/classes.jar" ] && unjar "$dir/classes.jar" "$dest"
    for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && unjar "$lib" "$dest"; done
    [ "$scope" = test ] && continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt1 cannot read three aapt2 constructs: rewrite them
      find "$dir/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
        -e 's#(<attr[^>]*name="android:[^"]+")[[:space:]]+format="[^"]*"#\1#g' \
        -e 's#<attr[[:space:]]+format="[^"]*"[[:space:]]+(name="android:[^"]+")#<attr \1#g'
      find "$dir/res" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
      RES_ARGS+=(-S "$dir/res")
      pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
      PACKAGES+=("$pkg")
    fi
  done
done

aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
  -I "$FRAMEWORK" --extra-packages "$(IFS=:; echo "${PACKAGES[*]}")" \
  -J "$T/generated-sources/aapt" -F "$T/resources.ap_"
