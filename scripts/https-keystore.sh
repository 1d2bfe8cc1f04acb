#!/bin/bash
# Makes the certificate of the HTTPS stand-ins (stubs/stub/HttpsRoute) with the JDK's keytool: OUT/stand-ins.p12
# holds its key, OUT/trust.p12 the certificate alone, which the tests' JVM takes as its trust store (pom.xml).
# The names are the hosts the route stands in for. Usage: scripts/https-keystore.sh OUT
set -euo pipefail
OUT="${1:?usage: $0 OUTPUT_DIRECTORY}"
[ -f "$OUT/trust.p12" ] && exit 0
mkdir -p "$OUT"
keytool -genkeypair -alias stand-ins -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=HTTPS stand-ins" \
  -ext "SAN=dns:*.facebook.com,dns:facebook.com,dns:*.service.example" \
  -storetype PKCS12 -keystore "$OUT/stand-ins.p12" -storepass stand-ins -keypass stand-ins
keytool -exportcert -rfc -alias stand-ins -keystore "$OUT/stand-ins.p12" -storepass stand-ins -file "$OUT/stand-ins.pem"
keytool -importcert -noprompt -alias stand-ins -file "$OUT/stand-ins.pem" \
  -storetype PKCS12 -keystore "$OUT/trust.p12" -storepass stand-ins
