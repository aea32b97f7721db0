#!/bin/sh
# Stand-in for the app's gateway server (not the real one): makes its TLS files in <outdir>.
#   keystore.p12   self-signed key and certificate naming secure-gateway.example and
#                  mobile-gateway.example (SAN), used by the stand-in
#   gateway.crt    that certificate
#   truststore.jks the certificate alone, for the test JVM's -Djavax.net.ssl.trustStore
# Password of both stores: changeit
set -e
[ -n "$1" ] || { echo "usage: $0 <outdir>" >&2; exit 2; }
out=$1
pass=changeit
mkdir -p "$out"
rm -f "$out/keystore.p12" "$out/gateway.crt" "$out/truststore.jks"
keytool -genkeypair -noprompt -alias gateway -keyalg RSA -keysize 2048 -validity 3650 \
	-dname "CN=secure-gateway.example, O=Gateway stand-in" \
	-ext "SAN=dns:secure-gateway.example,dns:mobile-gateway.example" \
	-keystore "$out/keystore.p12" -storetype PKCS12 -storepass "$pass" -keypass "$pass"
keytool -exportcert -rfc -alias gateway -keystore "$out/keystore.p12" -storetype PKCS12 \
	-storepass "$pass" -file "$out/gateway.crt"
keytool -importcert -noprompt -alias gateway -file "$out/gateway.crt" \
	-keystore "$out/truststore.jks" -storetype JKS -storepass "$pass" 2>/dev/null
