#!/bin/bash
# Builds the stand-in for the call SDK's native engine (stubs/native/rtcc_engine.c) into
# OUT/libRtcc.so with gcc against the JDK's jni.h. Usage: scripts/build-native.sh OUT
set -euo pipefail
OUT="${1:?usage: $0 OUTPUT_DIRECTORY}"
SRC="$(cd "$(dirname "$0")/.." && pwd)/stubs/native/rtcc_engine.c"
JDK="${JAVA_HOME:-}"
[ -f "$JDK/include/jni.h" ] || JDK="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
mkdir -p "$OUT"
gcc -shared -fPIC -O2 -Wall -I"$JDK/include" -I"$JDK/include/linux" -o "$OUT/libRtcc.so" "$SRC" -lpthread
